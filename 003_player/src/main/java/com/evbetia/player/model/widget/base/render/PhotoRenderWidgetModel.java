/*
 * Photo widget that shows an image downloaded from a URL given as render data, and falls back to
 * the parent photo when no image exists or the downloaded one has an error. Two events must both
 * happen before that image starts loading: initUpdateHandler marks default initialization done,
 * and setRenderData records the URL. Whichever comes second, while holding initSync, calls
 * initRenderImage, or with a null URL dispatches LOAD_COMPLETE. Lifecycle calls such as runUpdate,
 * activation, termination, retries and root changes are forwarded to the child WebImage, and load
 * queries prefer that image unless it reports an error.
 */
package com.evbetia.player.model.widget.base.render;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;
import com.evbetia.player.model.widget.base.WebImage;

import java.io.File;
import java.util.List;

public class PhotoRenderWidgetModel extends PhotoWidgetModel implements IRenderTargetModel, IMediaFile {

	/**
	 * Flags read across threads: isRenderDataSet and isDefaultInitialized together gate
	 * initRenderImage, and isRenderDataInitialized gates getMedia and the load queries.
	 */
	volatile boolean isRenderDataSet = false;
	volatile boolean isRenderDataInitialized = false;
	volatile boolean isDefaultInitialized = false;
	volatile String url;
	volatile WebImage image;
	volatile boolean hasDefaultImage = false;
	
	@Override
	protected void initUpdateHandler() {
		// A null key means there is no default image, so a plain NotifyUpdateHandler takes the
		// place of the parent's handler.
		hasDefaultImage = getKey() != null;
		if(hasDefaultImage) {
			super.initUpdateHandler();
		} else {
			super.setUpdateHandler(new NotifyUpdateHandler<>(this));
		}
		Object initSync = this.initSync;
		synchronized(initSync) {
			isDefaultInitialized = true;
			if(isRenderDataSet) {
				if(url != null) {
					initRenderImage();
				} else {
					isRenderDataInitialized = true;
					if(super.isLoadComplete()) {
						dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
					}
				}
			}
		}
	}
	
	Object initSync = new Object();
	@Override
	public void setRenderData(Object data, String displayLabel, String cachePrefix, String id) {
		synchronized(initSync) {
			// Both flags are reset first so that a concurrent initUpdateHandler cannot start
			// loading the previous image while the new one is being built.
			isRenderDataSet = false;
			isRenderDataInitialized = false;
		}
		url = (String)data;
		if(url != null) {
			// The old image is detached and terminated before it is replaced, so its listener
			// stops forwarding updates to this widget.
			if(image != null) {
				image.removeModelListener(imageListener);
				image.deactivateUpdate();
				image.terminate();
			}
			image = new WebImage(
				displayLabel,
				url,
				cachePrefix,
				getRenderId() + "." + id
			);
			image.setParent(this);
			image.setRoot(getRoot());
			
			synchronized(initSync) {
				isRenderDataSet = true;
				if(isDefaultInitialized) {
					initRenderImage();
				}
			}
		} else {
			// With no URL there is nothing to download, so render data counts as initialized at
			// once, and LOAD_COMPLETE is sent only if default initialization already happened and
			// the parent has finished loading.
			synchronized(initSync) {
				isRenderDataSet = true;
				isRenderDataInitialized = true;
				if(isDefaultInitialized && super.isLoadComplete()) {
					dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
				}
			}
		}
	}

	/**
	 * Runs at most once per setRenderData call, because that call resets the flag; callers hold
	 * initSync.
	 */
	private void initRenderImage() {
		if(!isRenderDataInitialized) {
			isRenderDataInitialized = true;
			if(image != null) {
				image.addModelListener(imageListener);
				image.init(getOrder());
				image.runUpdate();
			}
		}
	}

	/**
	 * Forwards each update type from the WebImage to this widget's handler in onBeforeUpdate and
	 * returns false there; onUpdate does nothing.
	 */
	IAsyncModelListener<WebImage> imageListener = new IAsyncModelListener<WebImage>() {
		
		@Override
		public void onUpdate(ModelUpdateInfo<? extends WebImage> info) {
			//do nothing
		}
		
		@Override
		public boolean onBeforeUpdate(ModelUpdateInfo<? extends WebImage> info) {
			PhotoRenderWidgetModel.this.getUpdateHandler().dispatchUpdate(info.getUpdateType());
			return false;
		}
	};
	
	public boolean isRenderDataInitialized() {
		return isRenderDataInitialized;
	}
	
	/**
	 * Returns null until render data is initialized, then the downloaded file, or the parent's
	 * media when the image is absent or has failed.
	 */
	@Override
	public File getMedia() {
		if(isRenderDataInitialized()) {
			if(image != null && !image.hasError()) {
				return image.getMedia();
			}
			return super.getMedia();
		} else {
			return null;
		}
	}
	
	@Override
	public void runUpdate() {
		super.runUpdate();
		if(image != null) {
			image.runUpdate();
		}
	}

	@Override
	public void activateUpdate() {
		// The isUpdateActive guard keeps repeated calls from activating the child image again.
		if(!isUpdateActive()) {
			super.activateUpdate();
			if(image != null) {
				image.activateUpdate();
			}
		}
	}

	@Override
	public void deactivateUpdate() {
		if(isUpdateActive()) {
			super.deactivateUpdate();
			if(image != null) {
				image.deactivateUpdate();
			}
		}
	}
	
	@Override
	public void terminate() {
		super.terminate();
		if(image != null) {
			image.terminate();
		}
	}
	
	@Override
	public synchronized void resetFailedDownloads() {
		super.resetFailedDownloads();
		if(image != null) {
			image.resetFailedDownloads();
		}
	}
	
	@Override
	public synchronized boolean retryFailedDownloads() {
		boolean hasRetry = super.retryFailedDownloads();
		if(image != null) {
			// The image call comes first so that it still runs when the parent already reported a
			// retry; with the operands swapped, short-circuiting would skip it.
			hasRetry = image.retryFailedDownloads() || hasRetry;
		}
		return hasRetry;
	}
	
	/**
	 * With no usable image and no default image, the widget counts as loaded only when no URL was
	 * given; for example a failed download with a null key returns false.
	 */
	@Override
	public boolean isCompletelyLoaded() {
		if(isRenderDataInitialized()) {
			if(image != null && !image.hasError()) {
				return image.isCompletelyLoaded();
			}
			if(hasDefaultImage) {
				return super.isCompletelyLoaded();
			}
			return url == null;
		}
		return false;
	}
	
	@Override
	public boolean isLoadingElementsFinished() {
		if(isRenderDataInitialized()) {
			if(image != null && !image.hasError()) {
				return image.isLoadingElementsFinished();
			}
			if(hasDefaultImage) {
				return super.isLoadingElementsFinished();
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		// This widget is always listed first, and the elements of the image or of the parent
		// follow once render data is initialized.
		loadingList.add(new ModelLoadInfo(this));

		if(isRenderDataInitialized()) {
			if(image != null && !image.hasError()) {
				image.getLoadingElements(loadingList);
				return;
			}
			super.getLoadingElements(loadingList);
		}
	}
	
	@Override
	public void markAccessed() {
		super.markAccessed();
		if(image != null) {
			image.markAccessed();
		}
	}
	
	@Override
	public void setRoot(RootWidgetModel root) {
		super.setRoot(root);
		if(image != null) {
			image.setRoot(root);
		}
	}

	public boolean hasDefaultImage() {
		return hasDefaultImage;
	}
	
	public String getUrl() {
		return url;
	}

	public String getImageCacheName() {
		return image != null? image.getCacheName(): null;
	}
	
	public WebImage getRenderImage() {
		return image != null? image: null;
	}
}
