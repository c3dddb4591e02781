/*
 * Media model for images; both constructors pass straight to WebMedia, which builds the cache name
 * from the url or the given cache id.
 */
package com.evbetia.player.model.widget.base;

public class WebImage extends WebMedia<WebImage> {

	public WebImage(String displayLabel, String url, String cachePrefix) {
		super(displayLabel, url, cachePrefix);
	}

	public WebImage(String displayLabel, String url, String cachePrefix, String cacheId) {
		super(displayLabel, url, cachePrefix, cacheId);
	}
}
