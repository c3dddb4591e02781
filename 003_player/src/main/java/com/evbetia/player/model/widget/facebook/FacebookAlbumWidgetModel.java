/*
 * Widget model that shows photos from one or more Facebook albums as a timed slideshow. init
 * registers an HTTP handler that fetches an FQL result of photo URLs into a cache file named from
 * an MD5 of the album ids, polled every minute. On each successful download the callback re-reads
 * that file, extracts the src_big URLs and gives them to a WebMediaCollection, which downloads and
 * displays each image. Loading, retry, activation and access-marking calls go to both this model's
 * handler and the media collection, so the widget counts as loaded only when both are.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class FacebookAlbumWidgetModel extends WidgetModel<FacebookAlbumWidgetModel> {

	@Expose
	protected FacebookTokenData tokenData;

	@Expose
	protected FacebookAlbumData albumData;

	WebMediaCollection media;

	String cacheName;

	long lastUpdateTime = 0L;

	public FacebookAlbumWidgetModel() {
	}

	@Override
	public void init(int order) {

		super.init(order);

		// Nothing is built when there are no album ids, so media stays null. In that case
		// isCompletelyLoaded is false, and retryFailedDownloads reports failures whenever super
		// finds none.
		if (albumData.albumIds.size() > 0 && getUpdateHandler() == null) {

			// The cache name is "fb/albumUrls." followed by 32 hex digits from generateCacheName.
			this.cacheName = "fb/albumUrls." + generateCacheName();

			// Item duration is given in seconds and converted to ms, so the default of 10 becomes
			// 10,000 ms.
			this.media = new WebMediaCollection("Facebook Photo", "fb/photo.", getOrder(), getMediaItemDuraiton() * 1000) {

				@Override
				protected WebMedia<?> createMediaItem(String url) {
					WebMedia<?> mediaItem = (WebMedia<?>) super.createMediaItem(url);
					// Each photo item copies this widget's keepAspectRatio at the moment the item
					// is created.
					mediaItem.keepAspectRatio = FacebookAlbumWidgetModel.this.keepAspectRatio;
					return mediaItem;
				};
			};
			this.media.setSatisfyLoadCompleteCount(2);

			HttpBinaryUpdateHandler<FacebookAlbumWidgetModel> albumsHandler = new HttpBinaryUpdateHandler<FacebookAlbumWidgetModel>(this, getUrl(), cacheName, true);

			setUpdateHandler(albumsHandler);
			setUpdateInterval(getReloadIntervalMs());

			albumsHandler.setOnLoadSuccessHandler(new FbAlbumUpdatehandler());
			albumsHandler.setRetryDownloadsEnabled(false);
			// This overrides the interval set just above. Both values are 60,000 ms, so the later
			// call is the one that stands.
			this.setUpdateInterval(60 * 1000);
		}
	}

	public static class FbAlbumUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<FacebookAlbumWidgetModel> {

		public void onLoadSuccess(HttpBinaryUpdateHandler<FacebookAlbumWidgetModel> binaryHandler, boolean isFromCacheAfterFail) throws UpdateException {
			// The isFromCacheAfterFail flag is ignored, so a fresh download and a cached copy
			// served after a failure are handled the same way: the cached file is re-read.
			binaryHandler.getModel().updateAlbumUrls();
		}
	}

	private void updateAlbumUrls() {

		// On a parse failure loadAlbumUrls returns null, and that null is passed straight to
		// media.setUrls.
		List<String> urls = loadAlbumUrls();

		media.setUrls(urls);
		media.activateUpdate();
	}

	@Override
	public void activateUpdate() {

		if (media != null) {
			media.activateUpdate();
		}
		super.activateUpdate();
	}

	@Override
	public void deactivateUpdate() {
		if (media != null) {
			media.deactivateUpdate();
		}
		super.deactivateUpdate();
	}

	private List<String> loadAlbumUrls() {

		AppContext.getInstance().getCacheManager().lockRead(this.cacheName);

		try {
			// Reads the downloaded JSON from the cache file while holding the read lock. The
			// finally block releases the lock even if parsing throws.
			return parseUrls(AppContext.getInstance().getCacheManager().getCachedFile(this.cacheName));

		} catch (Throwable ex) {

			final String err = "error parsing Facebook album result";

			logError(err, ex);
			dispatchFailure(err, ex);

			return null;
		} finally {
			AppContext.getInstance().getCacheManager().unlockRead(this.cacheName);
		}
	}

	private List<String> parseUrls(File file) throws FileNotFoundException {
		return FacebookGraph.parseAlbumPhotoResults(file);
	}

	private int getReloadIntervalMs() {
		return 1000 * 60;
	}

	private String getUrl() {
		return FacebookGraph.getAlbumPhotoUrlsQueryUrl(this.tokenData, this.albumData.albumIds, this.albumData.limit, this.albumData.orderBy);
	}

	/**
	 * Concatenates the album ids with no separator, encoded in the platform default charset, and
	 * returns the MD5 as 32 lowercase hex chars. Because of this, ["ab"] and ["a","b"] produce the
	 * same name. If the digest fails, the concatenated ids are run through createCacheName
	 * instead.
	 */
	public String generateCacheName() {
		try {

			MessageDigest md5 = MessageDigest.getInstance("MD5");

			for (String id : albumData.albumIds) {
				md5.update(id.getBytes(Charset.defaultCharset()));
			}

			return new String(Hex.encodeHex(md5.digest()));
		} catch (Exception ex) {
			AppContext.logger().warn(this, "error processing digest of album ids", ex);
			StringBuilder concat = new StringBuilder();
			for (String id : albumData.albumIds) {
				concat.append(id);
			}

			return HttpBinaryUpdateHandler.createCacheName(concat.toString());
		}
	}

	/**
	 * Once this latch is true, it stays true until retryFailedDownloads finds failures. It is
	 * volatile so that loader threads see the updated value.
	 */
	private volatile boolean isLoadingChildrenFinished = false;

	public boolean isLoadingElementsFinished() {

		// The media's state is consulted only after this model's own album-list download has
		// finished.
		if (!isLoadingChildrenFinished) {
			if (super.isLoadingElementsFinished() && media != null) {
				isLoadingChildrenFinished = media.isLoadingElementsFinished();
			} else {
				isLoadingChildrenFinished = false;
			}
		}

		return isLoadingChildrenFinished;
	}

	@Override
	public void resetFailedDownloads() {

		if (media != null) {
			media.resetFailedDownloads();
		}
	}

	@Override
	public boolean retryFailedDownloads() {

		// Returns true when this model's handler has failures. Otherwise it returns the media
		// collection's result, or true when there is no media collection yet.
		boolean hasFailedDownloads = super.retryFailedDownloads();

		if (!hasFailedDownloads) {
			if (media != null) {
				hasFailedDownloads = media.retryFailedDownloads();
			} else {
				hasFailedDownloads = true;
			}
		}

		// Any failed download clears the latch, so the next isLoadingElementsFinished call
		// re-checks the media collection.
		isLoadingChildrenFinished = isLoadingChildrenFinished && !hasFailedDownloads;

		return hasFailedDownloads;
	}

	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() && media != null && media.isCompletelyLoaded();
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {

		// While the album list is still loading, this model's own elements are reported. After
		// that, the photo downloads are reported in their place.
		if (super.isLoadingElementsFinished() && media != null) {
			media.getLoadingElements(loadingList);
		} else {
			super.getLoadingElements(loadingList);
		}
	}

	@Override
	public String getDisplayName() {
		return "Facebook Album";
	}

	public WebMediaCollection getMedia() {
		return media;
	}

	public int getMediaItemDuraiton() {
		return this.albumData.itemDuration;
	}

	@Override
	public void markAccessed() {
		super.markAccessed();

		// The access timestamp of the album-list cache entry is refreshed here, and the photos'
		// timestamps are refreshed through media.markAccessed.
		if (cacheName != null) {
			AppContext.getInstance().getCacheManager().setAccessTimestamp(this.cacheName);
		}

		if (media != null) {
			media.markAccessed();
		}
	}
}
