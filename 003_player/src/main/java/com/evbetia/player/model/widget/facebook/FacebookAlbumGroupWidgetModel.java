/*
 * Widget model that turns a Facebook album query into a group of social media items. init builds
 * the photo-metadata query URL and, once per instance, installs a FacebookUpdateHandler that
 * downloads the JSON into a cache entry and reloads it on an interval. Each successful load passes
 * the raw text to updateMedia, which parses it under the cache read lock and hands the items to
 * updateMediaWidgets. The url field must be set before getCachePrefix first runs, because the
 * prefix is built from it and then kept.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;

import java.util.List;

public class FacebookAlbumGroupWidgetModel extends SocialMediaGroupWidgetModel<FacebookAlbumGroupWidgetModel> {

	@Expose
	protected FacebookTokenData tokenData;

	@Expose
	protected FacebookAlbumData albumData;

	String url;

	String cacheName;

	long lastUpdateTime = 0L;

	private String _genCachePrefix;

	public FacebookAlbumGroupWidgetModel() {

		// init passes this inherited orderBy, not albumData.orderBy, to the query builder, so this
		// is the sort order that actually reaches the query.
		this.orderBy = FacebookGraph.PHOTOS_ORDER_BY_MODIFIED;
	}

	@Override
	public void init(int order) {
		if (!isInitialized()) {

			// Built before super.init and before getCachePrefix is called, because the cache
			// prefix is derived from this URL and memoized on first use.
			url = FacebookGraph.getAlbumPhotoMediaQueryUrl(tokenData, albumData.albumIds, maxEntries, orderBy);

			super.init(order);

			if (isValid()) {

				// The null check on the handler keeps a repeated init from replacing an existing
				// handler and its cache name.
				if (getUpdateHandler() == null && url != null) {

					String cachePrefix = getCachePrefix();

					this.cacheName = cachePrefix + "photolist.json";

					FacebookUpdateHandler _photoHandler = new FacebookUpdateHandler(this, url, cacheName);

					setUpdateHandler(_photoHandler);
					setUpdateInterval(getReloadIntervalMs());
				}
			} else {
				appContext.getLogger().error(this, "no valid facebook data");
			}
		}
	}

	static class FacebookUpdateHandler extends HttpUpdateHandler<FacebookAlbumGroupWidgetModel> {

		public FacebookUpdateHandler(FacebookAlbumGroupWidgetModel model, String url, String cacheName) {
			super(model, url, cacheName);
		}

		@Override
		protected void onLoadSuccess(String rawContent) throws UpdateException {
			getModel().updateMedia(rawContent);
		}
	}

	@Override
	protected String getLabelPrefix() {
		return "Facebook";
	}

	@Override
	protected String getCachePrefix() {

		// The prefix is computed once and reused. For widget id 42 it becomes "facebook/42.<name
		// derived from url>/", so cacheName ends in "/photolist.json".
		if (this._genCachePrefix == null) {
			StringBuilder name = new StringBuilder("facebook/");
			name.append(getWidgetId());
			name.append(".");
			name.append(HttpBinaryUpdateHandler.createCacheName(getUrl()));
			name.append("/");

			this._genCachePrefix = name.toString();
		}

		return this._genCachePrefix;
	}

	private void updateMedia(String content) {

		// Results that arrive after the widget has been terminated are dropped without parsing.
		if (isTerminated()) {
			return;
		}

		List<ISocialData> items = parsePhotos(content);
		updateMediaWidgets(items);
	}

	private List<ISocialData> parsePhotos(String content) {
		// The read lock covers the whole parse, and the finally block releases it on every path,
		// including exceptions.
		AppContext.getInstance().getCacheManager().lockRead(this.cacheName);

		try {
			// For example, maxDays 7 gives now minus 604,800,000 ms, and older photos are filtered
			// out. When maxDays is 0 or less, minDate is 0, which turns the filter off.
			Long minDate = maxDays > 0 ? System.currentTimeMillis() - maxDays * 24 * 60 * 60 * 1000L : 0L;
			return FacebookGraph.parseAlbumPhotoMediaResults(content, maxEntries, minDate);

		} catch (Throwable ex) {

			final String err = "error parsing Facebook result";

			logError(err, ex);
			dispatchFailure(err, ex);

			// The failure has already been logged and dispatched. A null list then reaches
			// updateMediaWidgets.
			return null;
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(this.cacheName);
		}
	}

	private String getUrl() {
		return this.url;
	}

	public boolean isValid() {
		return true;
	}
}
