/*
 * Playlist item whose content is a JSON widget tree, fetched into the cache and parsed into a
 * CompositeItemContent. preload initializes the item and starts its update handler, which reads
 * the cache or the network and calls loadComplete; that sets up the child root widget and swaps it
 * into playerContent. Activation, termination, download retries, loading status and access marks
 * are then forwarded to the child, and several results are latched once true.
 */
package com.evbetia.player.model.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.status.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.GsonPlayerContentAdapter;
import com.evbetia.player.util.CollectionsUtil;

import java.io.File;
import java.util.List;

// Playlist items, presented as Composite widget
public class CompositeItem extends PlaylistItem<CompositeItem> {

	/**
	 * Replaced as a whole after each successful parse; null until the first one.
	 */
	@Expose
	public volatile CompositeItemContent playerContent;

	/**
	 * Set after every parse attempt, even a failed one, so isLoadComplete does not wait forever.
	 */
	private volatile boolean parseFinished = false;
	/**
	 * Set in init; null before that.
	 */
	String cacheKey;

	/**
	 * Does nothing once isInitialized is true; the deprecated cache file is migrated before the
	 * handler is created, so the handler reads the current key. Key "abc.cnt" gives
	 * "content.abc.cnt".
	 */
	@Override
	public void init(int order) {
		if (!isInitialized()) {
			super.init(order);
			IAppContext appContext = AppContext.getInstance();
			IContentCacheManager cacheManager = appContext.getCacheManager();
			cacheKey = "content." + getKey();
			patchDeprecatedFileName(cacheKey, cacheManager);
			setUpdateHandler(new ContentUpdateHandler(this, appContext.getContentUrl(getKey()), cacheKey));
		}
	}

	/**
	 * Starts loading through the parent's runUpdate, since this class's own runUpdate does
	 * nothing.
	 */
	@Override
	public void preload(int order) {
		if (!isInitialized()) {
			super.preload(order);
			init(order);
			super.runUpdate();
		}
	}

	// renames cached files stored under the deprecated playlist-prefixed key to the current key,
	// or deletes them if the current cache file already exists
	private void patchDeprecatedFileName(String cacheKey, IContentCacheManager cacheManager) {
		// Playlist 7 and key "abc.cnt" give "content.PL7_abc.cnt".
		String deprecatedCacheKey = "content." + "PL" + getPlaylistKey() + "_" + getKey();
		File deprecatedCacheFile = cacheManager.getCachedFileIfExists(deprecatedCacheKey);
		if (deprecatedCacheFile != null) {
			// The move happens under write locks on both keys, taken current-first and released in
			// reverse.
			cacheManager.lockWrite(cacheKey);
			cacheManager.lockWrite(deprecatedCacheKey);
			File contentCache = cacheManager.getCachedFile(cacheKey);
			if (deprecatedCacheFile.exists()) {
				// Companion .modified and .accessed files follow the main file, renamed or deleted
				// with it.
				File deprecatedContentCacheMod = new File(deprecatedCacheFile.getAbsolutePath() + ".modified");
				File deprecatedContentCacheAcs = new File(deprecatedCacheFile.getAbsolutePath() + ".accessed");
				if (!contentCache.exists()) {
					deprecatedCacheFile.renameTo(contentCache);
					deprecatedContentCacheMod.renameTo(new File(contentCache.getAbsolutePath() + ".modified"));
					deprecatedContentCacheAcs.renameTo(new File(contentCache.getAbsolutePath() + ".accessed"));
				} else {
					deprecatedCacheFile.delete();
					deprecatedContentCacheMod.delete();
					deprecatedContentCacheAcs.delete();
				}
			}
			cacheManager.unlockWrite(deprecatedCacheKey);
			cacheManager.unlockWrite(cacheKey);
		}
	}

	/**
	 * Outside calls start nothing; preload reaches the parent's version directly.
	 */
	@Override
	public void runUpdate() {
	}

	@Override
	public void activateUpdate() {
		super.activateUpdate();
		if (playerContent != null && playerContent.contentObject != null) {
			playerContent.contentObject.activateUpdate();
		}
	}

	@Override
	public void deactivateUpdate() {
		super.deactivateUpdate();
		if (playerContent != null && playerContent.contentObject != null) {
			playerContent.contentObject.deactivateUpdate();
		}
	}

	/**
	 * The child root widget is terminated before this item itself.
	 */
	@Override
	public synchronized void terminate() {
		if (playerContent != null && playerContent.contentObject != null) {
			playerContent.contentObject.terminate();
		}
		super.terminate();
	}

	// parse the JSON content
	protected void loadComplete(String rawContent) throws UpdateException {
		// Called by the handler on a successful load; a result parsed after terminate is dropped
		// without setup.
		logDebug("parsing composite content of size " + rawContent.length());
		try {
			CompositeItemContent newContent = contentGson.fromJson(rawContent, CompositeItemContent.class);
			if (!isTerminated()) {
				logDebug("done parsing composite content, initializing " + rawContent.length());
				// Child order derived from this item's: order 3 gives 300000.
				int contentOrder = this.getOrder() * 100000;
				// setup must come first, as it passes screen, playlist key, key and media
				// references to the root widget; then preload, then init.
				newContent.setup(getScreen(), getPlaylistKey());
				newContent.preload(contentOrder);
				newContent.init(contentOrder);
				parseFinished = true;
				// playerContent is swapped only inside the Runnable given to dispatchUpdate, so
				// the old content stays until that runs.
				dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE, new Runnable() {
					@Override
					public void run() {
						playerContent = newContent;

					}
				});
			}
		} finally {
			// Also covers parse exceptions and the terminated case, so parseFinished is true after
			// every call.
			parseFinished = true;
		}
	}

	// loading handler
	class ContentUpdateHandler extends HttpUpdateHandler<CompositeItem> {

		public ContentUpdateHandler(CompositeItem model, String url, String cacheName) {
			super(model, url, cacheName);
		}

		/**
		 * Serves the cached copy when it exists and either the item has no modified date (0) or
		 * the date equals the cache's stored timestamp; otherwise downloads.
		 */
		@Override
		protected String loadData() throws Exception {
			setLoadProgress(0);
			String cacheName = getCacheName();
			IAppContext appContext = getAppContext();
			IContentCacheManager cacheManager = appContext.getCacheManager();
			long updateDate = cacheManager.getModifiedTimestamp(cacheName);
			long modifiedDate = CompositeItem.this.getModifiedDate();
			boolean isCached = cacheManager.isCached(cacheName);
			if (isCached && (modifiedDate == 0 || modifiedDate == updateDate)) {
				// skip loading, use previous loaded
				logDebug("playlist item " + cacheName + " not modified, skip");
				return cacheManager.getCachedString(cacheName);
			} else {
				// Passes the item's date to the parent loader before the HTTP load.
				setNotModifiedSince(modifiedDate);
				return super.loadData();
			}

		}

		@Override
		protected void onLoadSuccess(String rawData) throws UpdateException {
			CompositeItem.this.loadComplete(rawData);
		}
	}

	/**
	 * Needs both the parent's loaded state and a finished parse attempt.
	 */
	@Override
	public boolean isLoadComplete() {
		return parseFinished && super.isLoadComplete();
	}

	/**
	 * An error counts as finished. Once the children report finished, the result is kept in
	 * isLoadingChildrenFinished and they are not asked again.
	 */
	@Override
	public boolean isLoadingElementsFinished() {
		if (hasError()) {
			return true;
		}
		if (isLoadComplete() && playerContent != null && playerContent.contentObject != null) {
			if (!isLoadingChildrenFinished) {
				isLoadingChildrenFinished = playerContent.contentObject.isLoadingElementsFinished();
			}
			return isLoadingChildrenFinished;
		}
		return false;
	}

	/**
	 * Tri-state: null means not yet checked, true means failures remain, false means none; false
	 * is kept until resetFailedDownloads.
	 */
	private volatile Boolean hasFailedDownloads = null;

	@Override
	public void resetFailedDownloads() {
		hasFailedDownloads = null;
		super.resetFailedDownloads();
		if (playerContent != null && playerContent.contentObject != null) {
			playerContent.contentObject.resetFailedDownloads();
		}
	}

	/**
	 * Skips all work once false. Otherwise, if the parent still reports failures the answer is
	 * true; else the child is asked, and with no parsed child it is true.
	 */
	@Override
	public boolean retryFailedDownloads() {
		if ((hasFailedDownloads == null) || hasFailedDownloads) {
			if (!super.retryFailedDownloads()) {
				if (playerContent != null && playerContent.contentObject != null) {
					hasFailedDownloads = playerContent.contentObject.retryFailedDownloads();
				} else {
					hasFailedDownloads = true;
				}
				// Remaining failures clear the latch so isLoadingElementsFinished asks the
				// children again.
				isLoadingChildrenFinished = isLoadingChildrenFinished && !hasFailedDownloads;
			} else {
				hasFailedDownloads = true;
			}
		}
		return hasFailedDownloads;
	}

	/**
	 * Shared parser: only Expose-annotated fields, and CompositeItemContent goes through
	 * GsonPlayerContentAdapter.
	 */
	static Gson contentGson;

	static {
		GsonBuilder builder = new GsonBuilder();
		builder.setPrettyPrinting();
		builder.excludeFieldsWithoutExposeAnnotation();
		builder.registerTypeAdapter(CompositeItemContent.class, new GsonPlayerContentAdapter());
		contentGson = builder.create();
	}

	private boolean isCompletelyLoaded = false;

	/**
	 * Latched: once every part reports complete it stays true without further checks.
	 */
	@Override
	public boolean isCompletelyLoaded() {
		if (!isCompletelyLoaded) {
			isCompletelyLoaded = super.isCompletelyLoaded() && playerContent != null && playerContent.contentObject != null && playerContent.contentObject.isCompletelyLoaded();
		}
		return isCompletelyLoaded;
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		// add self first
		loadingList.add(new ModelLoadInfo(this));

		// add child items, if any
		if (playerContent != null && playerContent.contentObject != null) {
			// Children are collected separately so only their entries get the suffix.
			List<ModelLoadInfo> childrenLoadList = CollectionsUtil.newArrayList();
			this.playerContent.contentObject.getLoadingElements(childrenLoadList);
			loadingList.addAll(childrenLoadList);

			//annotate each item with parent composite name
			int i = 0;
			// With no creative label and order 2, the third child labelled "video" becomes "video
			// (Item 2.3)".
			String itemLabel = creativeLabel != null ? creativeLabel : "Item " + this.getOrder();
			for (ModelLoadInfo loadInfo : childrenLoadList) {
				i++;
				loadInfo.setLabel(loadInfo.getLabel() + " (" + itemLabel + "." + i + ")");
			}
		}
	}

	@Override
	public Type getType() {
		return Type.CONTENT;
	}

	@Override
	public String getDisplayName() {
		return "Composed (" + super.getDisplayName() + ")";
	}

	@Override
	public void markAccessed() {
		super.markAccessed();
		if (playerContent != null) {
			playerContent.markAccessed();
		}
	}

	/**
	 * Own handler under cacheKey first, then the child's entries.
	 */
	@Override
	public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
		downloadStatusSnapshot.add(cacheKey, getUpdateHandler());
		if (playerContent != null) {
			playerContent.getDownloadStatus(downloadStatusSnapshot);
		}
	}

}
