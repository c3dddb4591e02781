/*
 * Models one media file fetched from a url and stored in the application cache under a name
 * derived at construction. init then chooses an update handler: a shared HTTP download handler
 * while no cached file exists yet, or a notify handler when getMedia already finds the file.
 * runUpdate and activateUpdate are skipped once loading is complete. getMedia, getId and
 * getCacheNames all rest on the same cache name.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public abstract class WebMedia<Model extends WidgetModel<Model>> extends WidgetModel<Model> implements IMediaFile, IWebMedia {

	@Expose
	protected String url;
	
	protected String displayLabel;
	protected String cachePrefix;
	protected String cacheName;

	protected WebMedia() {
	}
	
	public WebMedia(String displayLabel, String url, String cachePrefix) {
		this(displayLabel, url, cachePrefix, null);
	}

	public WebMedia(String displayLabel, String url, String cachePrefix, String cacheId) {
		this.displayLabel = displayLabel;
		this.url = url;
		this.cachePrefix = cachePrefix;
		// Without a cache id the suffix comes from HttpBinaryUpdateHandler.createCacheName(url);
		// in both cases the cache prefix is put in front.
		if (cacheId == null) {
			this.cacheName = cachePrefix + HttpBinaryUpdateHandler.createCacheName(url);
		} else {
			this.cacheName = cachePrefix + cacheId;
		}
		
		// The query string is cut off before the extension is read, and a '?' at index 0 leaves
		// the url unchanged. Example: "a/b.png?x=1" gives "png", which is kept because its length
		// lies between 2 and 4; "a/b.jpeg2" gives a 5-character extension and nothing is appended.
		String urlName = url;
		int qIndex = urlName.indexOf('?');
		if (qIndex > 0) {
			urlName = urlName.substring(0, qIndex);
		}
		String ext = FilenameUtils.getExtension(urlName);
		if (ext.length() < 5 && ext.length() > 1) {
			// only plausible extensions are kept,
			// no extension is better than a broken one
			cacheName = cacheName + "." + ext;
		}									
		
	}
	
	@Override
	public void init(int order) {
		// A second init returns here, keeping the handler chosen the first time.
		if (isInitialized()) return;
		
		super.init(order);
		
		// A handler set earlier is left in place.
		if (getUpdateHandler() == null) {
			Model thisTemp = (Model)this;
			
			// getMedia looks up cacheName in the cache manager, so a file left from an earlier
			// download avoids a new HTTP fetch.
			if (getMedia() == null) {
				IUpdateHandler<Model> handler = HttpBinaryUpdateHandler.createSharedHandler(thisTemp, 
						url, 
						cacheName); 
				setUpdateHandler(handler);
			} else {
    		IUpdateHandler<Model> handler = new NotifyUpdateHandler<Model>(
    				thisTemp, 
    				cacheName);
    		setUpdateHandler(handler);
				if (AppContext.logger().isTrace(this)) {
					AppContext.logger().trace(this, "media exists, using local for " + url);
      	}
			}
		}
	}

	@Override
	public void runUpdate() {
		if (!isLoadComplete()) super.runUpdate();
	}
	
	@Override
	public void activateUpdate() {
		if (!isLoadComplete()) super.activateUpdate();
	}

	public String getCacheName() {
		return cacheName;
	}

	@Override
	public File getMedia() {
		// Returns null when there is no cache name.
		return getCacheName() != null ? AppContext.getInstance().getCacheManager().getCachedFileIfExists(getCacheName()) : null; 
	}
	
	protected void performUpdate() {
  	// done by update handler and update handler activation
	}

	@Override
	public String getDisplayName() {
		return displayLabel;
	}
	public String getDisplayLabel() {
		return displayLabel;
	}

	@Override
	public String getUrl() {
		return url;
	}

	public String getCachePrefix() {
		return cachePrefix;
	}

	/**
	 * The cache name serves as the id.
	 */
	public String getId() {
		return getCacheName();
	}

	@Override
	public List<String> getCacheNames() {
		return Collections.singletonList(cacheName);
	}
}
