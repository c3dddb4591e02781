/*
 * Displays a model's media file as an image and holds back the widget's "prepared" signal until
 * the image load finishes. The first update with a completely loaded model and a new media file
 * creates the image view, sizes it from the root's full-screen pixel rect, and starts an
 * asynchronous load. PhotoLoadListener reports success or failure back to the widget and posts
 * firePreparedInvoker, which completes the pending prepareTransitionTo(). A play time counter is
 * started on start() and ended and reset on stop(). setParent() must run before the first update,
 * because that update asks the parent for the root.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.IImageView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.commons.lang.ObjectUtils;

public class ImageWidgetBase<Model extends WidgetModel<Model>&IMediaFile>  extends WidgetBase<Model> implements IWidgetChild {

	private IFileImageView view = null;
	
	TimeCounter playCounter = new TimeCounter(2000);

	boolean isPrepared = false;
	
	@Override
	protected void updateItemView(ModelUpdateInfo<? extends Model>udpateInfo ) {
		WidgetModel<Model> model = getModel();	
		super.updateItemView(udpateInfo);

		// The view is created at most once, and only after the model is completely loaded and its
		// media differs from the last one seen.
		if ( view == null && model.isCompletelyLoaded() && !ObjectUtils.equals(media,getModel().getMedia())) {
			media = getModel().getMedia();
			if (media != null ) {
				view = Platform.UI.createFileImageView(getPresenterView());
				view.setDimensions(model.width,model.height);
				view.setKeepAspectRatio(model.keepAspectRatio);
				if ( scaleType != null ) {
					view.setScaleType(scaleType);
				}
				
				getPresenterView().addView(view);
				if ( AppContext.logger().isTrace(this)) {
					AppContext.logger().trace(this,"loading image "+media.getName());
				}
				
				IWidgetContainer parentContainer = getParent();
				RootWidget root = parentContainer.getRoot();
				Rect screenRect = root.getFullScreenPixelRect( this);
				// A zero or negative size means this widget's rect is not laid out yet, so the
				// parent widget's rect is used as the decode target.
				if ( screenRect.width() <= 0 || screenRect.height() <= 0 ) {
					//rect may not be initialized at this time, try getting it from intermediate widget
					 IWidget<?> parentWidget = parentContainer instanceof IWidget ? ((IWidget<?>)parent) : null;
					 if ( parentWidget != null ) {
						 screenRect = root.getFullScreenPixelRect(parentWidget);
					 }
				}
				view.setImageLoadListener(new PhotoLoadListener<Model>(this));
				view.loadImage(media.getAbsolutePath(), screenRect.width(), screenRect.height(), model.keepAspectRatio);
			}
			else {
				setViewError("failed to load media ");
			}			
		}		
	}

	/**
	 * Holds the widget weakly, so a pending load does not keep a discarded widget in memory.
	 */
	static class PhotoLoadListener<Model extends WidgetModel<Model>&IMediaFile> implements IFileImageView.IImageLoadListener {
		WeakReference<ImageWidgetBase<Model>> widgetRef;
		PhotoLoadListener( ImageWidgetBase<Model> widget){
			widgetRef = new WeakReference<>(widget);
		}

		@Override
		public void onSuccess(IFileImageView view) {
			ImageWidgetBase<Model>widget = widgetRef!= null ? widgetRef.get() : null;

			Model model = widget != null ? widget.getModel() : null;

			if ( widget != null && model != null ) {		 
				widget.clearViewError();
				model.setErrorText(null);
				widget.setViewError(null);
				if ( AppContext.logger().isTrace(widget)) {
					if ( model.getMedia() != null ) {
						AppContext.logger().trace(widget,"image ready, setting prepared state "+model.getMedia().getName());
					}
					else {
						if ( model instanceof WebImage ) {
							String cacheName = ((WebImage)model).getCacheName();
							AppContext.logger().warn(widget,"media is null in onSuccess "+cacheName);
						}
						else {
							AppContext.logger().warn(widget,"media is null in onSuccess "+model.getDisplayName());
						}
					}
				}
				//run prepared notification on widget's view		
				widget.getView().post(widget.firePreparedInvoker);
			}
			// Dropping the reference makes the listener single-use: later callbacks find no
			// widget.
			reset();
		}

		@Override
		public void onFailure(IFileImageView view, String error ) {
			ImageWidgetBase<Model>widget = widgetRef.get();
			if ( widget != null ) {
				widget.playCounter.reset();
				widget.setViewError(widget.getModel().getDisplayName()+
						": could not decode image ("+error+") "+widget.getModel().getMedia().getName());
				// Failure still signals prepared, so a transition waiting on this image goes ahead
				// with the error shown.
				widget.getView().post(widget.firePreparedInvoker);
			}
			if ( AppContext.logger().isTrace( this )) {
				AppContext.logger().trace(this, "image error, setting prepared state");
			}
			reset();
		}
		
		public void reset() {
			if ( widgetRef != null ) {
				widgetRef.clear();
			}
			widgetRef = null;
		}
	}
	
	/**
	 * Completes the listener stored by prepareTransitionTo().
	 */
	Runnable firePreparedInvoker = new Runnable() { public void run() {
		presenterState.onPrepared();
	}};
		
	
	@Override
	public void start() {
		if ( !isStarted()) {
			if ( isLogDebug()) {
				if ( getModel() != null) {
					logDebug("starting "+getModel().getMedia());
				}
				else {
					logWarning("not initialized on start");
				}
			}
			playCounter.reset();
			// A widget that already has an error is not counted as playing.
			if ( !hasError()) {
				playCounter.start();
			}
			super.start();
		}
	}
	
	@Override
	public void stop() {
		if ( isStarted()) {
			reportPlayEnd();
			super.stop();
		}
	}
	
	@Override
	public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType) {
		// With a view, the listener is only stored; PhotoLoadListener posts firePreparedInvoker
		// when the load ends.
		if ( view != null ) {
			presenterState.setOnPreparedListener(preparedListener);
		}
		//fall to super presenter impl when no image view was created
		else super.prepareTransitionTo(preparedListener,transitionType);
	}
	
	@Override
	public void destroy() {
		if ( view != null ) {
			view.removeFromParent();
			view.destroy();
			view = null;
		}
		super.destroy();
	}
	
	private IWidgetContainer parent;
	public void setParent(IWidgetContainer parent) { this.parent = parent; }
	public IWidgetContainer getParent() { return parent; }
	
	/**
	 * Ends the current play interval and resets the counter for the next start().
	 */
	protected void reportPlayEnd() {
		TimeCounter playCounter = getPlayCounter();
		playCounter.end();
		playCounter.reset();
	}

	public TimeCounter getPlayCounter() {
		return playCounter;
	}

	
	File media;
	IImageView.ScaleType scaleType = null;
	public void setScaleType(IImageView.ScaleType scaleType) { 
		// A repeated value is ignored; the stored value is also applied to a view created
		// later.
		if ( !ObjectUtils.equals(this.scaleType, scaleType)) {
			this.scaleType = scaleType;
			if ( view != null ) {
				view.setScaleType(scaleType);
			}
		}		
	}
	
	/**
	 * Unlike setScaleType(), the value is not stored, so a view created later takes
	 * model.keepAspectRatio instead.
	 */
	public void setKeepAspectRatio(boolean keepAspectRatio) {
		if ( view != null ) {
			view.setKeepAspectRatio(keepAspectRatio);
		}						
	}
	
}
