/*
 * An ImageView that decodes an image file on a background worker and applies it later through the
 * platform UI invoker. loadImage queues a BitmapDecoder, which holds the view only weakly, decodes
 * at the requested size, parks the result in decodedBitmap through setDecodedBitmap and then hands
 * a task to the UI invoker that calls updateDecodedBitmap and the success listener. Both sides
 * synchronize on the view, and destroy() sets a volatile flag that makes either side drop the
 * decoded image instead of showing it.
 */
package com.evbetia.player.platform.impl.ui.view;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.FileImageViewBridge;
import com.evbetia.player.ui.view.IFileImageView;

import java.lang.ref.WeakReference;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * View, but async loads image from file. Defends from OutOfMemory exceptions
 */
public class FileImageView extends ImageView
{

	/**
	 * Receives onSuccess or onFailure with this view's bridge; it is read when each callback
	 * fires, so replacing it affects loads already queued.
	 */
	IFileImageView.IImageLoadListener imageLoadListener;

	/**
	 * Holds a decoded image only between the worker and the UI step; it is cleared once applied or
	 * discarded.
	 */
	Image decodedBitmap;

	private volatile boolean isDestroyed = false;

	public FileImageView()
	{
			setSmooth(true);
			setCache(false);
		}

	public IFileImageView.IImageLoadListener getImageLoadListener()
	{
			return imageLoadListener;
		}

	public void setImageLoadListener(IFileImageView.IImageLoadListener imageLoadListener)
	{
			this.imageLoadListener = imageLoadListener;
		}

	private synchronized void setDecodedBitmap(final Image bitmap)
	{
			// After destroy() the result is discarded, so a decode that finishes late never
			// reaches the view.
			if (!isDestroyed) {
					decodedBitmap = bitmap;
			} else {
					decodedBitmap = null;
				}
		}

	/**
	 * called in ui thread only, event loaded should be published by {@link #setDecodedBitmap(Image)}
	 */
	final synchronized void updateDecodedBitmap()
	{
			if (!isDestroyed) {
					if (decodedBitmap != null) {
							setImage(decodedBitmap);
					}
					decodedBitmap = null;
			} else {
						if (decodedBitmap != null) {
								decodedBitmap=null;
						}
				}
		}


	static class BitmapDecoder implements Runnable
	{

		String path;

		/**
		 * A weak reference lets a view that is no longer used be collected while its decode waits
		 * in the queue; run() then returns without decoding.
		 */
		WeakReference<FileImageView> sourceRef;

		int actualWidth;
		int actualHeight;
		boolean keepAspectRatio;

		public BitmapDecoder(String path, FileImageView fv, int actualWidth, int actualHeight, boolean keepAspectRatio) {
				this.path = path;
				this.sourceRef = new WeakReference<FileImageView>(fv);
				this.actualWidth = actualWidth;
				this.actualHeight = actualHeight;
				this.keepAspectRatio = keepAspectRatio;
			}



		@Override
		public void run()
		{
			FileImageView fv = sourceRef.get();
				if (fv == null) return;
				try {
						Image bitmap = decodeBitmap(path, actualWidth, actualHeight, keepAspectRatio);
						// With background loading off, the Image constructor loads synchronously
						// and records failures in getException instead of throwing, so they are
						// rethrown here to reach the error handling below.
						if (bitmap.getException() != null)
								throw bitmap.getException();
						fv.setDecodedBitmap(bitmap);
						// A view destroyed during the decode gets no UI update and no success
						// callback.
						if (!fv.isDestroyed) {
								Platform.INSTANCE.createUIInvoker(new Runnable() {
											@Override
											public void run()
											{
													FileImageView fv = sourceRef != null ? sourceRef.get() : null;
													if (sourceRef != null) sourceRef.clear();
													sourceRef = null;
													if (fv != null) {
															try {
																	fv.updateDecodedBitmap();
																	if (fv.imageLoadListener != null) fv.imageLoadListener.onSuccess(fv.getFileImageViewBridge());
																} catch (Exception ex) {
																		AppContext.logger().error(this, "error updating decoded bitmap ", ex);
																	}
														}
												}
										}).start();
							}
					} catch (Throwable ex) {
							if (ex instanceof OutOfMemoryError) {
									// On OutOfMemoryError the heap is measured, collected twice
									// with a short pause and measured again, and both figures are
									// logged with the path.
									try {
											long beforeGcFreeMem = Runtime.getRuntime().freeMemory();
											long beforeGcTotalMem = Runtime.getRuntime().totalMemory();
											System.gc();
											try {
													Thread.sleep(10);
												} catch (Exception e) {}
											System.gc();
											long afterGcFreeMem = Runtime.getRuntime().freeMemory();
											long afterGcTotalMem = Runtime.getRuntime().totalMemory();
											StringBuilder errReport = new StringBuilder();
											errReport.append("error decoding bitmap, no enough memory. Memory state before gc: total=").append(beforeGcTotalMem).append(" free=").append(beforeGcFreeMem);
											errReport.append(", after gc: total=").append(afterGcTotalMem).append(" free=").append(afterGcFreeMem).append(" path=").append(path);
											AppContext.logger().error(this, errReport.toString(), ex);
										} catch (Exception eex) {
												AppContext.logger().error(this, "error decoding bitmap (no memory and meminfo has failed with " + eex + ") path=" + path, ex);
											}
								} else
									AppContext.logger().error(this, "error decoding bitmap " + path, ex);
							// The failure callback goes through the UI invoker with the
							// throwable's message, which may be null.
							if (fv.imageLoadListener != null) {
									Platform.INSTANCE.createUIInvoker(new Runnable() {
												@Override
												public void run()
												{
														FileImageView fv = sourceRef != null ? sourceRef.get() : null;
														if (sourceRef != null) sourceRef.clear();
														sourceRef = null;
														if (fv != null && fv.imageLoadListener != null) {
																try {
																		fv.imageLoadListener.onFailure(fv.getFileImageViewBridge(), ex.getMessage());
																	} catch (Exception ex1) {
																			AppContext.logger().error(this, "error calling onFailure listener", ex1);
																		}
															}
													}
											}).start();
								}
						}
				}

			private static Image decodeBitmap(String path, int maxWidth, int maxHeight, boolean keepAspectRatio)
			{
							// The arguments ask for scaling to fit within maxWidth by maxHeight,
							// smooth filtering and no background loading; the path becomes a file:
							// URL.
							return new Image("file:"+path, maxWidth, maxHeight, keepAspectRatio, true, false);
					}

			@Override
			public String toString()
			{
					return "DecoderRun "+path;
				}
		}

	/**
	* loads image into {@link #decodedBitmap} and then calls {@link #updateDecodedBitmap()} in UI thread  
	* 
	*/
	public void loadImage(String path, int actualWidth, int actualHeight, boolean keepAspectRatio)
	{
			try {
					AppContext.getInstance().getUpdateManager().execute(new BitmapDecoder(path, this, actualWidth, actualHeight, keepAspectRatio));
				} catch (Throwable ex) {
						// If queuing the decoder fails, the failure listener is called directly on
						// the calling thread, with the exception text when there is no message.
						try {
								String msg = ex.getMessage();
								if (msg == null) msg = ex.toString();
								AppContext.logger().error(this, "error while loading image " + msg, ex);
								if (imageLoadListener != null) imageLoadListener.onFailure(getFileImageViewBridge(), msg);
							} catch (Exception eex) {
									AppContext.logger().error(this, "error " + eex.getMessage() + " while calling loading image listener, " + eex.getMessage());
								}
					}
		}

	public synchronized void destroy()
	{
			AppContext.logger().trace(this, "destroy()");
			setImage(null);
			if (decodedBitmap != null) {
									decodedBitmap=null;
							}
			// The flag is set inside the lock, so a decoder's setDecodedBitmap either runs before
			// and has its image cleared here, or runs after and discards it.
			isDestroyed = true;
		}

   public FileImageViewBridge getFileImageViewBridge(){
   	return viewBridge;
   }

  FileImageViewBridge viewBridge = new FileImageViewBridge(this);
}
