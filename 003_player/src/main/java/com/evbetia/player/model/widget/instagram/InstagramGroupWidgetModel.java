/*
 * Widget model that polls one Instagram recent-media URL, built for a tag or a user id, and hands
 * the parsed entries to the group base class. init creates the InstagramApi, builds the URL and
 * registers an update handler that caches to a file under getCachePrefix(). Each successful
 * download then runs onLoadSuccess, updateMedia, parsePhotos and updateMediaWidgets in that order.
 * When both tag and userId are set, the tag wins.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;

import java.util.List;

public class InstagramGroupWidgetModel extends SocialMediaGroupWidgetModel<InstagramGroupWidgetModel> {

	@Expose
	protected String tag;

	@Expose
	protected String userId;

	@Expose
	protected String userName;

	@Expose
	protected InstagramTokenData tokenData = null;

	/**
	 * getUrl dereferences this field, so init must create it before calling getUrl.
	 */
	InstagramApi instagram;
	String cacheName;
	long lastUpdateTime = 0L;

	public InstagramGroupWidgetModel() {
		super();
		this.orderBy =  InstagramApi.PHOTOS_ORDER_BY_MODIFIED;
	}

	@Override
	public void init(int order) {
		// init is guarded so that repeated calls do nothing once the model is initialized.
		if (!isInitialized()) {
			super.init(order);
			if (isValid()) {
				instagram = new InstagramApi();
				String url = getUrl(); // possibly null if setup failed
				if (getUpdateHandler() == null && url != null) {
					String cachePrefix = getCachePrefix();
					// The same name is the read-lock key in parsePhotos.
					cacheName = cachePrefix + "photolist.json";

					InstagramUpdateHandler photoHandler = new InstagramUpdateHandler(this, url, cacheName);
					setUpdateHandler(photoHandler);
					setUpdateInterval(getReloadIntervalMs());
				}
			} else {
				appContext.getLogger().error(this, "no valid instagram data");
			}
		}
	}

	/**
	 * Sends each successfully loaded response body back into the owning model.
	 */
	static class InstagramUpdateHandler extends HttpUpdateHandler<InstagramGroupWidgetModel> {

		public InstagramUpdateHandler(InstagramGroupWidgetModel model, String url, String cacheName) {
			super(model, url, cacheName);
		}

		@Override
		protected void onLoadSuccess(String rawContent) throws UpdateException {
			getModel().updateMedia(rawContent);
		}
	}

	@Override
	protected String getLabelPrefix() {
		return "Instagram";
	}

	/**
	 * get cache prefix for model resources, built from widget id and tag or user id.
	 */
	private String _genCachePrefix;
	@Override
	protected String getCachePrefix() {
		// Built once and memoized, so later changes to tag or userId do not alter it; widget id 7
		// with user id 42 gives "instagram/7.user.42/".
		if (_genCachePrefix == null) {
			// build cache prefix from provider + tag
			StringBuilder name = new StringBuilder("instagram/");
			name.append(getWidgetId());
			if (isByTag()) {
				name.append(".tag.");
				// Only the tag goes through createShortASCIICacheName; the user id is used raw.
				name.append(HttpBinaryUpdateHandler.createShortASCIICacheName(tag));
			} else {
				name.append(".user.");
				name.append(userId);
			}
			name.append("/");
			_genCachePrefix = name.toString();
		}
		return _genCachePrefix;
	}

	/** check mediainfo for new media
	 *
	 * @param content raw content result string
	 */
	private void updateMedia(String content) {
		// Responses that arrive after termination are dropped.
		if (isTerminated()) {
			return;
		}
		// items is null when parsing failed, because parsePhotos has already logged and dispatched
		// the failure.
		List<ISocialData> items = parsePhotos(content);
		updateMediaWidgets(items);
	}

	/** parse result content and return updated list of medias
	 *
	 * @param content
	 * @return
	 */
	private List<ISocialData> parsePhotos(String content) {
		// The cache file's read lock is held while parsing and is released in finally even when
		// parsing throws.
		AppContext.getInstance().getCacheManager().lockRead(cacheName);
		try {
			// The L suffixes keep the product in long arithmetic; maxDays 60 subtracts
			// 5,184,000,000 ms, and maxDays of zero or less yields 0, which disables the age
			// filter.
			Long minDate = maxDays > 0 ? System.currentTimeMillis() - maxDays * 24L *
					60L * 60L * 1000L : 0L;
			return instagram.parsePhotoResults(content, maxEntries , minDate);
		} catch (Throwable ex) {
			String err = "error parsing Instagram result";
			logError(err, ex);
			dispatchFailure(err, ex);
			return null;
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(cacheName);
		}
	}

	private String getUrl() {
		String url;
		if (isByTag()) {
			url = instagram.getRecentMediaByTagUrl(tag, tokenData);
		} else
		if (isByUser()) {
			// The tag argument is ignored by this call, so null is passed.
			url = instagram.getRecentMediaByUserUrl(null, userId, tokenData);
		} else {
			Exception ex = new Exception("bad instagram data, no tag or user");
			dispatchFailure(ex.getMessage(), ex);
			url = null;
		}
		return url;
	}

	/**
	 * Any non-null value counts as set, including an empty string.
	 */
	public boolean isByTag() {
		return tag != null;
	}

	public boolean isByUser() {
		return userId != null;
	}

	public boolean isValid() {
		return isByTag() || isByUser();
	}

}
