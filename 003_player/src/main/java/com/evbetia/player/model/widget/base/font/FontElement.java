/*
 * Represents one downloadable font face whose file, once available, is loaded into its FontHolder.
 * On init without a local file, a shared HTTP binary download handler is created, and its
 * FontLoader listener loads the font when LOAD_COMPLETE arrives. With a local file, a notification
 * handler is set and the font loads at once. runUpdate starts the base update only on its first
 * call and retries failed downloads afterwards.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WebMedia;

import java.io.File;

/**
 * Models downloadable font. 
 *
 */
public class FontElement extends WebMedia<FontElement>{

	FontHolder holder;
	FontManager.FontEntry fontEntry;

	public FontElement(FontManager.FontEntry fontEntry, String label,
			String url, String cacheName, FontHolder holder) {
		super();
		this.displayLabel = label;
		this.url = url;
		this.cacheName = cacheName;
		this.holder = holder;
		this.fontEntry = fontEntry;
	}

	@Override
	public synchronized void init(int order) {
		// Running only when uninitialized and handler-less keeps repeated init calls from creating
		// a second handler.
		if(!isInitialized() && (getUpdateHandler() == null)){
			if(getMedia() == null) {
				// file is not loaded - re-init update handler
				IUpdateHandler<FontElement> handler = HttpBinaryUpdateHandler.createSharedHandler(this, getUrl(), getCacheName());
				handler.addModelListener(new FontLoader());
				setUpdateHandler(handler);
			} else {
				// font stored locally - init notification handler
				IUpdateHandler<FontElement> handler = new NotifyUpdateHandler<FontElement>(this, getCacheName());
				setUpdateHandler(handler);
				if(AppContext.logger().isTrace(this)){
					AppContext.logger().trace(this, "font exists, using local for " + getUrl());
				}
				onLoadComplete();
			}
		}
	}
	
	private boolean updateInvoked = false;
	@Override
	public void runUpdate(){
		// The first call runs the normal update; every later call only retries failed downloads.
		if(!updateInvoked){
			updateInvoked = true;
			super.runUpdate();
		} else {
			retryFailedDownloads();
		}		
	}
	
	/**
	 * Returns the font holder
	 */
	public FontHolder getFont(){
		return holder;
	}

	/**
	 * returns true if this is stock font
	 */
	public boolean isStockFont(){
		// A face without a holder counts as a stock font.
		return holder != null ? holder.isStockFont() : true;
	}

	
	public void onLoadComplete(){
		File media = getMedia();
		if(media != null){
			// FontHolder.loadFromFile creates the typeface only while it is still null, so
			// repeated completions load the file once.
			holder.loadFromFile(media);
		}
	}
	class FontLoader implements IAsyncModelListener<FontElement>{

		@Override
		public boolean onBeforeUpdate(ModelUpdateInfo<? extends FontElement> modelUpdateInfo) {
			// LOAD_COMPLETE: handler finished, LOAD_ERROR: error
			if(modelUpdateInfo.getUpdateType() == ModelUpdateInfo.LOAD_COMPLETE){
				onLoadComplete();
			} else if(modelUpdateInfo.getUpdateType() == ModelUpdateInfo.LOAD_ERROR){
				logDebug("error loading font " + modelUpdateInfo.getData());		
			}
			return false;
		}

		@Override
		public void onUpdate(ModelUpdateInfo<? extends FontElement> modelUpdateInfo) {}
		
	}

	@Override
	public boolean isLoadingElementsFinished() {
		// An error also counts as finished, so a failed face does not hold back loading.
		return isLoadComplete() || hasError();
	}

	@Override
	public String getId() {
		// Every face of a family returns the same id, its family name.
		return holder.getFamilyName();
	}	 
	
	
}
