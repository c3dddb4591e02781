/*
 * Keeps one screen's playlist current. It fetches the screen's JSON through a cached HTTP update
 * handler, parses it with a Gson instance, and swaps in a new PlaylistModel once that model's
 * elements have loaded. Control runs from ScreenUpdateHandler.onLoadSuccess to
 * onScreenDataLoadComplete. From there it goes either straight to dispatchLoadComplete or through
 * a polling thread in playlistReadyWait. The LOAD_COMPLETE runnable then swaps the playlist, and
 * its clean step resets state through endLoading. Shared state is guarded by playlistWaitSync, and
 * isLoadingElements allows only one load or retry wait at a time. The first round can be forced
 * into offline-cache mode, which restoreOfflineFirstRound undoes.
 */
package com.evbetia.player.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.status.DownloadState;
import com.evbetia.player.app.status.DownloadStatusSnapshot;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.GsonPlaylistItemAdapter;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.util.CleanableRunnable;
import com.evbetia.player.util.CollectionsUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.ObjectUtils;

/**
 * playlist is what is shown now, and loadingPlaylist is the parsed replacement until its elements
 * finish loading.
 */
public class ScreenModel extends ModelElement<ScreenModel> {
	/**
	 * Used to build the data URL, the cache name, the license-key lookup and the status screen
	 * name.
	 */
	private String screenKey;
	/**
	 * Starts as an empty model, so the first load still has an old playlist to deactivate, merge
	 * from and clean.
	 */
	private PlaylistModel playlist = new PlaylistModel();
	/**
	 * Set while a parsed playlist is pending; endLoading clears it and terminate stops it.
	 */
	private PlaylistModel loadingPlaylist = null;
	/**
	 * Raw JSON under processing; it is nulled by endLoading and handed back to setLastContent when
	 * a concurrent load is skipped.
	 */
	private String loadContent = null;
	/**
	 * Holds the cached screen JSON only during the first load, so replaying unchanged cached
	 * content does not stamp a new download start.
	 */
	private String oldLoadContent = null;
	
	/**
	 * Written under playlistWaitSync; true from acceptance of new data or a retry until loading
	 * ends, and blocks overlapping loads.
	 */
	private volatile boolean isLoadingElements = false;
	/**
	 * Cleared by endLoading, so fast polling and progress dispatch apply only to the first
	 * completed load.
	 */
	private volatile boolean isFirstLoad = true;
	private volatile List<ModelLoadInfo> loadingElementsList;
	private volatile boolean isUpdatingProgress = false;
	private volatile boolean firstRoundFromCache = false;
	private volatile boolean startFromCache = false;
	private volatile boolean initialCacheOffline=false;
	
	
	/**
	 * Set once the start slides can play; it then hides the loading screen and stops further
	 * progress dispatch.
	 */
	private volatile boolean partialPlayReady = false;
	/**
	 * Non-null only in start-on-slide-ready mode on the first load, while the full playlist
	 * preload is deferred.
	 */
	private volatile List<PlaylistItem<?>> partialStartItems;

	private static final long BACKGROUND_POLL_INTERVAL = 5000; // 5s
	
	/**
	 * -1 means unset; updateDownloadStatus does nothing until this holds a positive start time.
	 */
	private final AtomicLong downloadStart = new AtomicLong(-1);
	/**
	 * Positive only while a retry wait is running, so status snapshots can carry the retry start.
	 */
	private final AtomicLong retryStart = new AtomicLong(-1);
	private final AtomicLong loadingEnd = new AtomicLong(-1);
	
	
	private FontManager fontManager = new FontManager();
	IAppContext appContext;
	
	public static final String CACHE_NAME_PREFIX = "screen.";

	/**
	 * If either cache flag is set, offline-if-cache mode is forced for the first round, and the
	 * previous value is kept in initialCacheOffline for later restoring.
	 */
	public ScreenModel(IAppContext appContext, String screenKey, boolean firstRoundFromCache) {
		this.appContext = appContext;
		this.firstRoundFromCache = firstRoundFromCache;
		this.initialCacheOffline = appContext.isOfflineIfCacheAvailable();
		this.startFromCache = appContext.getSharedStore().isStartFromCache();
		
		if(firstRoundFromCache || startFromCache) {
			appContext.setOfflineIfCacheAvailable(true);
			if (isLogDebug())
				logDebug("setting offline cache mode for first round");
		}
		this.screenKey = screenKey;
		int updateInterval = appContext.getScreenUpdateInterval();
		// When working offline the update interval becomes 0, which the test flags below can still
		// override.
		if(appContext.getSharedStore().isWorkingOffline()){
			updateInterval = 0;
		}
		IUpdateHandler<ScreenModel> updateHandler = new ScreenUpdateHandler();
		if (AppContext.TEST_FORCE_RELOAD_SCREEN
				|| AppContext.TEST_FORCE_UPDATE_SCREEN) {
			updateInterval = AppContext.TEST_FORCE_UPDATE_INTERVAL;
		}
		updateHandler.setUpdateInterval(updateInterval);
		
		setUpdateHandler(updateHandler);
	}

	public class ScreenUpdateHandler extends HttpUpdateHandler<ScreenModel> {

		public ScreenUpdateHandler() {
			super(ScreenModel.this, appContext.getScreenPlaylistUrl(screenKey),
					CACHE_NAME_PREFIX + screenKey);
		}

		@Override
		public String getDataUrl() {
			// Appends the screen's license key as the lk query parameter; without a key the plain
			// URL is returned.
			String url = super.getUrl();
			String licenseKey = appContext.getPlayerInfo().getLicenseKey(
					screenKey);
			if (licenseKey == null) {
				return url;
			}
			return url + "?lk=" + licenseKey;
		}
		@Override
		public void performUpdate(){
			// for auto-updates check changes from cached data 
			if (isFirstLoad) {
				oldLoadContent =  getCacheManager().getCachedString(getCacheName());
			} else {
				oldLoadContent = null;
			}

			super.performUpdate();
			
			StringBuilder statusLog = new StringBuilder();
			if(isLogDebug()){
				statusLog.append("NVPSTATUS ");
				appContext.getPlayerStatus().printStatus(statusLog);
				logDebug(statusLog.toString());
			}
		}
		@Override
		protected String loadData() throws Exception {
			PlayerStatus playerStatus = ScreenModel.this.appContext
					.getPlayerStatus();
			// The check time is stamped before the request; the OK time is set only if
			// super.loadData returns without throwing.
			playerStatus.setScreenLastNetCheckTime(System.currentTimeMillis());
			String result = super.loadData();
			playerStatus.setScreenLastNetOkTime(System.currentTimeMillis());
			return result;
		}

		/**
		 * When the parent reports no new content and no load is running, this cleans the cache and
		 * may retry failed downloads. Any retry is then waited on in a background thread.
		 */
		@Override
		protected boolean onDownloadSuccess(final String data) {
			
			if(AppContext.TEST_FORCE_RELOAD_SCREEN){
				resetLastContent();
			}
			
			boolean super_status = super.onDownloadSuccess(data);
			synchronized (playlistWaitSync) {
				
				if (super_status || isLoadingElements || isTerminated()) {
					// playlist updated, already loading or terminated
					return super_status;
				}

				isLoadingElements = true;
				boolean hasRetries = false;
				
				try{
					cleanCache(playlist);
					
					if(appContext.getSharedStore().isRetryFailedDownloads()){
						hasRetries = playlist.retryFailedDownloads();
						// fontManager is called before the || so that a true result from the
						// playlist cannot short-circuit the font retries.
						hasRetries = fontManager.retryFailedDownloads() || hasRetries;
					}
				} catch(Exception ex){
					logError("error in onDownloadSuccess", ex);
				}
				
				if(hasRetries){
					// retry failed downloads
					logTrace("screen retry downloads: starting");
					retryStart.set(System.currentTimeMillis());
					// Polls every 5 s while posting RETRYING status. The finally block releases
					// isLoadingElements even on error, so later updates are not blocked.
					playlistWaitThread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								while (!playlist.isLoadingElementsFinished() && !Thread.currentThread().isInterrupted()) {
									try {
										if (isLogTrace())
											logTrace("screen retry downloads: waiting for completion");
										updateDownloadStatus(playlist, DownloadState.RETRYING);
										Thread.sleep(BACKGROUND_POLL_INTERVAL);
									} catch (Exception ie) {
										// Any exception during the sleep sets the interrupt flag,
										// which ends the loop instead of spinning.
										Thread.currentThread().interrupt();
									}
								}
							} catch (Throwable e) {
								logError("waiting for screen retry downloads: unexpected error", e);
							} finally {
								synchronized (playlistWaitSync) {
									isLoadingElements = false;
									playlistWaitThread = null;
								}
								loadingEnd.set(-1);
							}
							logTrace("screen retry downloads: finished");
							// COMPLETE is posted before retryStart is reset, so the final snapshot
							// still carries the retry start time.
							updateDownloadStatus(playlist, DownloadState.COMPLETE);
							retryStart.set(-1);
						}
					}, THREAD_NAME_SCR_RETRY_WAIT);
					playlistWaitThread.start();
				} else
					isLoadingElements = false;

				
			}
			return super_status;
		}

		@Override
		protected void onLoadSuccess(final String data) throws UpdateException {
			// Data arriving after termination, or while updates are inactive, is dropped.
			if (isTerminated() || !isUpdateActive()) {
				return;
			}
			synchronized (playlistWaitSync) {
				// Another load holds the flag, so the in-progress loadContent rather than this
				// data is recorded as last content.
				if (isLoadingElements) {
					logDebug("loadComplete playlist update in progress, skip");
					super.setLastContent(loadContent);
					return;
				}
				loadContent = data;
				isLoadingElements = true;
			}
			// Any failure calls endLoading before rethrowing; otherwise isLoadingElements would
			// stay true and every later update would be skipped.
			try {
				onScreenDataLoadComplete();
			} catch (UpdateException ue) {
				endLoading();
				throw ue;
			} catch (Exception e) {
				endLoading();
				throw e;
			}
		}


	}
	
	/**
	 * Builds a snapshot from downloadStart, adds an end time for COMPLETE and the retry start if
	 * set, lets the playlist fill in file counts, then saves it.
	 */
	private void updateDownloadStatus(PlaylistModel playlist, DownloadState downloadState){
		if(downloadStart.get() <= 0)
			return;
		
		DownloadStatusSnapshot status = new DownloadStatusSnapshot(downloadStart.get(), downloadState); 
		if (DownloadState.COMPLETE.equals(downloadState))
			status.setLoadingEnd(System.currentTimeMillis());
		if(retryStart.get() > 0)
			status.setRetryStart(retryStart.get());
		
		playlist.getDownloadStatus(status);
		appContext.getPlayerStatus().getDownloadStatus().saveDownloadStatus(status);
		logDebug("updateDownloadStatus: " +downloadState.getName() + ": " + status.getDownloadedFiles() + "/" + status.getTotalFiles());
	}

	private Thread playlistWaitThread = null;
	private Object playlistWaitSync = new Object();
	private static final String THREAD_NAME_SCR_WAIT = "ScreenModelWait";
	private static final String THREAD_NAME_SCR_RETRY_WAIT = "ScreenModelRetryWait";

	public static Gson SCREEN_GSON;
	static {
		GsonBuilder builder = new GsonBuilder();
		builder.setPrettyPrinting();
		builder.excludeFieldsWithoutExposeAnnotation();
		builder.registerTypeAdapter(PlaylistItem.class,
				new GsonPlaylistItemAdapter());
		SCREEN_GSON = builder.create();
	}

	private void onScreenDataLoadComplete() throws UpdateException {
		PlayerStatus playerStatus = appContext.getPlayerStatus();
		playerStatus.setScreenLastChangeTime(System.currentTimeMillis());		
		PlaylistModel loadPlaylist = SCREEN_GSON.fromJson(loadContent,
				PlaylistModel.class);
		// Gson yields null for empty input, so an empty response ends up here as an update error.
		if (loadPlaylist == null) {
			playerStatus.setScreenName(screenKey + " (update error)");
			restoreOfflineFirstRound();
			throw new UpdateException("Error updating screen '" + screenKey
					+ "'");
		}
		if (loadPlaylist.getMainPlaylistKey() == null) {
			playerStatus.setScreenName(screenKey + " (error: no playlist)");
			restoreOfflineFirstRound();
			throw new UpdateException("No such screen or playlist is empty: '"
					+ screenKey + "'");
		}
		playerStatus.setScreenName(screenKey);
		if (isLogDebug()) {
			logDebug("loadComplete, main playlist size "
					+ loadPlaylist.getMainPlaylistItems().size()
					+ ", total playlists size "
					+ loadPlaylist.getPlaylists().size());
		}
		// The lock order is playlistWaitSync and then this, matching terminate and the
		// synchronized restoreOfflineFirstRound.
		synchronized (playlistWaitSync) {
			synchronized (this) {
				loadingPlaylist = loadPlaylist;
			}
		}

		// An unchanged playlist that contains playlists ends the load without swapping, unless the
		// test reload flag forces one.
		if (!loadPlaylist.modified(playlist)
				&& loadPlaylist.getPlaylists().size() != 0
				&& !AppContext.TEST_FORCE_RELOAD_SCREEN) {
			restoreOfflineFirstRound();
			if (isLogDebug())
				logDebug("loadComplete playlist not modified, skip");
			endLoading();
			return;
		} else {
			if (isLogDebug())
				logDebug("loadComplete playlist modified, updating");

			// Example: on the first load, if the downloaded JSON equals the cached string, no
			// download start is recorded and status updates stay silent.
			if (!isFirstLoad || ObjectUtils.notEqual(oldLoadContent, loadContent))
				downloadStart.set(System.currentTimeMillis());

			// deactivate old, merge data from old to new
			playlist.deactivateUpdate();
			loadPlaylist.mergeFromOld(playlist);
			loadPlaylist.setupPlaylist(this);
			
			// reset retry attempts
			if(!isFirstLoad() && appContext.getSharedStore().isRetryFailedDownloads())
				loadPlaylist.resetFailedDownloads();
			
			// In start-on-slide-ready mode only the start items are preloaded now;
			// playlistReadyWait preloads the rest once one of them can play.
			if(isFirstLoad() && appContext.getSharedStore().isStartOnSlideReady()){
				List<PlaylistItem<?>> startItems = loadPlaylist.getStartItems();
				if(startItems != null){
					for (PlaylistItem<?> item : startItems) {
						item.preload(0);
						item.init(0);
					}
					partialStartItems = startItems;
				} 
			}
			// Also reached when getStartItems returned null, so the full playlist is then
			// preloaded as usual.
			if(partialStartItems == null){
				loadPlaylist.preload(0);
				loadPlaylist.init(0);
			}
			updateDownloadStatus(loadPlaylist, DownloadState.DOWNLOADING);
			
			// When nothing is pending, completion is dispatched on this thread with no polling
			// thread.
			if (loadPlaylist.isLoadingElementsFinished()) {
				logDebug("playlist is ready on screen data complete, dispatching complete");
				dispatchLoadComplete(loadPlaylist);
			} else {
				logDebug("playlist is not ready, launching progress polling");
				// The thread is assigned under the lock so terminate can interrupt it.
				synchronized (playlistWaitSync) {
					playlistWaitThread = new Thread(new Runnable() {

						@Override
						public void run() {
							playlistReadyWait(loadPlaylist);
						}
					}, THREAD_NAME_SCR_WAIT);
				}
				playlistWaitThread.start();
			}
		}
	}

	/**
	 * Resets all per-load state, and also ends first-load mode for this model and the global test
	 * flag.
	 */
	private void endLoading() {
		synchronized (playlistWaitSync) {
			loadContent = null;
			loadingElementsList = null;
			loadingPlaylist = null;
			isFirstLoad = false;
			isLoadingElements = false;
			partialStartItems = null;
			AppContext.TEST_IS_FIRST_LOAD = false; // only first screen load is
													// first
			playlistWaitThread = null;
		}
	}
	
	/**
	 * Runs only while a cache flag is still set, so repeated calls after the first restore do
	 * nothing.
	 */
	private synchronized void restoreOfflineFirstRound(){
		if (firstRoundFromCache || startFromCache) {
			firstRoundFromCache = false;
			startFromCache = false;
			appContext.setOfflineIfCacheAvailable(initialCacheOffline);
			if (isLogDebug())
				logDebug("restore cached mode after first round");
		}
	}
	
	/**
	 * Cleans caches and restores cache mode, then captures the old playlist. The swap runs inside
	 * the LOAD_COMPLETE runnable, and its clean step ends loading and notifies listeners of the
	 * old playlist.
	 */
	private void dispatchLoadComplete(final PlaylistModel newPlaylist)
			throws UpdateException {

		onPlaylistLoadFinished(newPlaylist);
		
		restoreOfflineFirstRound();
		final PlaylistModel oldPlaylist;

		synchronized (playlistWaitSync) {
			oldPlaylist = playlist;
			isLoadingElements = false;
		}

		ScreenModel.this.dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE,
				new CleanableRunnable() {

					@Override
					public void run() {
						synchronized (playlistWaitSync) {
							playlist = newPlaylist;
						}
					}

					@Override
					public void clean() {
						endLoading();
						logDebug("displatchLoadComplete  - update playlist");
						dispatchPlaylistLoadComplete(oldPlaylist, newPlaylist);
					}
				});
	}

	/**
	 * Registers this screen with EventsHandler and posts COMPLETE status. LOAD_COMPLETE is sent
	 * through the old playlist, carrying the new playlist as its payload.
	 */
	private void dispatchPlaylistLoadComplete(PlaylistModel oldPlaylist,
			PlaylistModel newPlaylist) {
		EventsHandler.getInstance().setScreenModel(this);
		updateDownloadStatus(newPlaylist, DownloadState.COMPLETE);
		ModelUpdateInfo<PlaylistModel> updateInfo = new ModelUpdateInfo<PlaylistModel>(
				ModelUpdateInfo.LOAD_COMPLETE, newPlaylist);
		oldPlaylist.dispatchUpdate(updateInfo);
	}

	private void onPlaylistLoadFinished(PlaylistModel newPlaylist) {
		cleanCache(newPlaylist);

		// auto-clean font cache on each playlist update
		fontManager.clean();
	}
	
	/**
	 * beforeAccessed is taken before everything is marked accessed, so cleanCacheDir with that
	 * cutoff spares the items just marked. Directory cleanup is skipped on the first load and the
	 * cached first round.
	 */
	private void cleanCache(PlaylistModel playlist){
		if (appContext.getCacheManager().shouldCleanupCache()) {
			// keep cache modification markers
			long beforeAccessed = System.currentTimeMillis();
			// mark all items accessed (this prevents immediate expiration of
			// just prepared items)
			appContext.getPlayerStatus().getDownloadStatus().markAccessed();
			markAccessed();
			for (PlaylistItem<?> item : playlist.getMainPlaylistItems()) {
				item.markAccessed();
			}
			if (!isFirstLoad() && !firstRoundFromCache)
				appContext.getCacheManager().cleanCacheDir(beforeAccessed);
		}
	}
	
	/**
	 * Returns an empty list instead of null when no progress has been recorded.
	 */
	public List<ModelLoadInfo> getLoadingElementList() {
		if (loadingElementsList != null) {
			return loadingElementsList;
		}
		return Collections.emptyList();
	}
	
	public boolean isHideLoading(){
		return !isFirstLoad || firstRoundFromCache || partialPlayReady;
	}

	/**
	 * Runs only during a first non-cached load before partial play, with one dispatch in flight at
	 * a time. It merges this model's and the playlist's loading elements and dispatches only if
	 * the list differs from the last one; isUpdatingProgress is cleared in clean.
	 */
	private void dispatchLoadProgress(final PlaylistModel playlist) {

		if (isUpdatingProgress || !isFirstLoad || firstRoundFromCache || partialPlayReady) {
			// still updating previous, skip
			logDebug("playlist load polling: skip progress update");
			return;
		}
		isUpdatingProgress = true;
		if (isLogDebug())
			logDebug("playlist load polling: dispatching progress");
		List<ModelLoadInfo> loadingList = CollectionsUtil.newArrayList();
		getLoadingElements(loadingList);
		playlist.getLoadingElements(loadingList);
		boolean loadingChanged = true;
		if (loadingElementsList != null
				&& loadingElementsList.equals(loadingList)) {
			loadingChanged = false;
		}
		if (loadingChanged) {
			loadingElementsList = loadingList;
			dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS,
					new CleanableRunnable() {

						@Override
						public void run() {
						}

						@Override
						public void clean() {
							isUpdatingProgress = false;
						}
					});
		} else {
			isUpdatingProgress = false;
			if (isLogDebug())
				logDebug("playlist load polling: loading did not change, skippping dispatch progress");
		}
	}
	
	/**
	 * Returns true at the first start item that has finished loading and is allowed to play;
	 * otherwise returns false.
	 */
	private boolean isPartialLoadReadyToPlay(){
		if(partialStartItems != null){
			for (PlaylistItem<?> item : partialStartItems) {
				if(item.isLoadingElementsFinished() && item.isAllowedToPlay()){
					return item.isLoadingElementsFinished();
				}
			}
		}
		return false;
	}
	
	/**
	 * The first poll interval is 100 ms for cached or partial starts, 500 ms for other first
	 * loads, and 5 s afterwards. Example: a plain first load sleeps 500 ms for nine polls (4.5 s),
	 * then switches to 1000 ms from the tenth poll.
	 */
	private void playlistReadyWait(final PlaylistModel playlist) {
		long pollInterval;
		
		try {
			if(isFirstLoad)
				pollInterval = firstRoundFromCache || partialStartItems != null ? 100 : 500;
			else 
				pollInterval = BACKGROUND_POLL_INTERVAL;
			
			int pollCount = 0;
			if (isLogTrace() && AppContext.logger().isViewTraceEnabled())
				logDebug("polling load progress");
			
			while (!playlist.isLoadingElementsFinished()
					&& !Thread.currentThread().isInterrupted()) {
				
				pollCount++;
				
				if(isFirstLoad &&  !firstRoundFromCache){
					if (pollCount == 10) {
						pollInterval = 1000;
					}
					dispatchLoadProgress(playlist);
					
					// Partial play notifies listeners with the new playlist right away but leaves
					// the playlist field unchanged; the swap happens in dispatchLoadComplete once
					// every element is loaded.
					if(!partialPlayReady){
						partialPlayReady = isPartialLoadReadyToPlay();
						if(partialPlayReady){
							logDebug("start slides are ready, starting partial play and load rest in background");
							dispatchPlaylistLoadComplete(ScreenModel.this.playlist, playlist);
							playlist.preload(0);
							playlist.init(0);
						}
					}
					
				}
				try {
					updateDownloadStatus(playlist, DownloadState.DOWNLOADING);
					Thread.sleep(pollInterval);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
			// An interrupt, as from terminate, ends the wait with cleanup and no completion
			// dispatch.
			if (Thread.currentThread().isInterrupted()) {
				logDebug("WAIT_LOOP: loop canceled");
				restoreOfflineFirstRound();
				endLoading();
				return;
			}
			
			// A final progress update, so the displayed progress reflects the finished state.
			if (isFirstLoad && !firstRoundFromCache)
				dispatchLoadProgress(playlist);
				
			logDebug("playlist ready, dispatching complete");
			try {
				dispatchLoadComplete(playlist);
			} catch (UpdateException ue) {
				restoreOfflineFirstRound();
				logError("error updating pending content", ue);
			}
		} catch (Exception e) {
			restoreOfflineFirstRound();
			getUpdateHandler().dispatchFailure("Error loading screen playlist",
					e);
			endLoading();
		}
	}

	public boolean isLoadingElements() {
		return isLoadingElements;
	}

	public boolean isFirstLoad() {
		return isFirstLoad;
	}

	/**
	 * Interrupts the wait thread and stops both playlists under playlistWaitSync, so no swap can
	 * race with termination.
	 */
	@Override
	public void terminate() {
		super.terminate();

		synchronized (playlistWaitSync) {
			if (playlistWaitThread != null) {
				playlistWaitThread.interrupt();
			}
			if (playlist != null) {
				playlist.terminate();
			}
			if (loadingPlaylist != null) {
				loadingPlaylist.terminate();
				loadingPlaylist = null;
			}

			HttpBinaryUpdateHandler.terminateReferences();
			isLoadingElements = false;
		}
	}

	/**
	 * Still returns the old playlist until the LOAD_COMPLETE runnable has swapped in the new one.
	 */
	public PlaylistModel getPlaylist() {
		return playlist;
	}

	public String getKey() {
		return screenKey;
	}

	@Override
	public String getDisplayName() {
		return "Screen";
	}

	public FontManager getFontManager() {
		return fontManager;
	}

}
