/*
 * Base context that owns the stores, configuration and background services that other code reaches
 * through IAppContext. Subclasses call initConf, initStorage and initInfo to fill it.
 * initScreenServices then creates the update and report managers if absent and starts the camera
 * poll; destroyScreenServices and shutdownAllServices stop them. URLs are built from a cached
 * server root read from the env conf, and most getters return fields set by the init calls.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.event.camera.trumedia.TruMediaAudienceProvider;
import com.evbetia.player.app.report.AppReportManager;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.IThreadManager;
import com.evbetia.player.model.update.UpdateThreadManager;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class can be implemented for the specific framework and handle 
 * initialization of default system services as well as maintain access
 * to global app context.
 *
 */
public abstract class AppContextBase extends Loggable implements IAppContext {

	protected SharedStore sharedStore;
	protected IEnvConf appEnvConf;
	IPropertyStore runtimeStore;

	protected File storageDirectory = new File(".");
	private IContentCacheManager cacheManager;

    protected PlayerStatus playerStatus = new PlayerStatus();
	protected UpdateThreadManager updateManager;
	protected AppReportManager reportManager;

	IPlayerInfo playerInfo;
	boolean isMainProcess;
	String processLabel = "undefined";
	
	ScheduledExecutorService cameraExecutorService;

	protected void initConf(SharedStore sharedStore, IPropertyStore runtimeStore, IEnvConf appEnvConf) {
		this.sharedStore = sharedStore;
		this.appEnvConf = appEnvConf;
		this.runtimeStore = runtimeStore;
		// serverUrl() reads the debug flag through AppContext.getInstance(), so the global context
		// must already be registered with a shared store before this runs, or it throws
		// NullPointerException.
		serverUrl();
	}

	protected void initStorage(File storageDirectory) {
		this.storageDirectory = storageDirectory;
		
		// The cache manager is built only once. Later calls change storageDirectory only, and the
		// manager receives this context after the new directory has been stored.
		if (cacheManager == null) {
			this.cacheManager = createCacheManager();
			this.cacheManager.init(this);
		}
	}

	protected void initInfo(IPlayerInfo playerInfo, boolean isMainProcess, String processLabel) {
		this.playerInfo = playerInfo;
		this.isMainProcess = isMainProcess;
		this.processLabel = processLabel;
		
		// Download status is initialised only in the main process.
		if(isMainProcess) {
			this.getPlayerStatus().getDownloadStatus().init(this);
		}
	}

	/**
	 * Starts the screen services: update manager, report manager
	 * and, if enabled, the external camera and the manage console.
	 * 
	 */
	@Override
	public synchronized void initScreenServices() {
		// Each manager is created and initialised only if absent, so repeated calls reuse the
		// running ones.
		if (this.updateManager == null) {
			this.updateManager = this.createThreadManager();
			this.updateManager.init(this);
		}
		if (this.reportManager == null) {
			this.reportManager = this.createReportManager();
			this.reportManager.init(this);
		}

		// The camera step runs after the managers are created because it takes its executor from
		// updateManager.
		initExternalCamera();
		enableManageConsole(sharedStore.isManageConsoleEnabled(), false);
	}
	
	@Override
	public synchronized void destroyScreenServices() {
		if (this.updateManager != null) {
			updateManager.shutdown(this);
			// Clearing the field lets the next initScreenServices build a fresh update manager.
			updateManager = null;
			getLogger().info(this, "update manager is stopped");
		}
		shutdownExternalCamera();
	}
	
	@Override
	public synchronized void shutdownAllServices() {
		destroyScreenServices();
		if (this.reportManager != null) {
			reportManager.shutdown(this);
			reportManager = null;
		}
		getLogger().info(this, "report manager is stopped");
		enableManageConsole(false, false);
	}

	private void initExternalCamera() {
		if (sharedStore.isUseExternalCamera()) {
			// A new executor is created only when none exists or the last one was shut down, so
			// repeated init calls do not stack pollers. The audience provider first runs after
			// 1000 ms, then again 500 ms after each run ends.
			if (cameraExecutorService == null || cameraExecutorService.isShutdown()) {
				cameraExecutorService = updateManager.createSingleThreadExecutor("camera", 1);
				cameraExecutorService.scheduleWithFixedDelay(new TruMediaAudienceProvider(), 
					1000L, 500L, TimeUnit.MILLISECONDS);
			}
		} else {
			// When the camera setting is off, a still-running executor from an earlier start is
			// stopped here.
			if(cameraExecutorService != null && !cameraExecutorService.isShutdown()) {
				updateManager.shutdownExecutor(cameraExecutorService, 0);
			}
		}
	}
	
	private void shutdownExternalCamera() {
		// Does nothing when the camera setting is off.
		if (sharedStore.isUseExternalCamera()) {
			if(cameraExecutorService != null) {
				if(!cameraExecutorService.isShutdown()) {
					updateManager.shutdownExecutor(cameraExecutorService, 0);
				}
				getLogger().info(this, "camera service is stopped");
			}
		}
	}

	/**
	 * Factory hooks that subclasses can override to supply their own implementations.
	 */
	protected UpdateThreadManager createThreadManager() {
		return new UpdateThreadManager();
	}

	protected IContentCacheManager createCacheManager() {
		return new ContentCacheManager();
	}

	protected AppReportManager createReportManager() {
		return new AppReportManager();
	}

	/* (non-Javadoc)
	 * @see com.evbetia.player.app.conf.IAppContext#getCacheManager()
	 */
	@Override
	public IContentCacheManager getCacheManager() {
		return this.cacheManager;
	}

	/* (non-Javadoc)
	 * @see com.evbetia.player.app.conf.IAppContext#getUpdateManager()
	 */
	@Override
	public IThreadManager getUpdateManager() {
		return this.updateManager;
	}

	/* (non-Javadoc)
	 * @see com.evbetia.player.app.conf.IAppContext#getReportManager()
	 */
	@Override
	public IReportManager getReportManager() {
		return this.reportManager;
	}
	
	@Override
	public boolean isReportingEnabled() {
		return this.appEnvConf.getBool("reporting.enabled", false);
	}

	@Override
	public int getReportInteval() {
		// The default is 10 * 60 * 1000 = 600000 ms; intValue narrows the long to int.
		return this.appEnvConf.getLong("reporting.interval", 10 * 60 * 1000L).intValue();
	}

	@Override
	public SharedStore getSharedStore() {
		return sharedStore;
	}
	
	/**
	 * Volatile so a change made on one thread is seen by readers on other threads.
	 */
	private volatile boolean offlineIfCacheAvailable = false;

	@Override
	public boolean isOfflineIfCacheAvailable() {
		return this.offlineIfCacheAvailable;
	}
	
	@Override
	public void setOfflineIfCacheAvailable(boolean enable) {
		this.offlineIfCacheAvailable = enable;
	}

	@Override
	public int getConnectionTimeout() {
		// Fixed values, not read from configuration.
		return 40000;
	}

	@Override
	public int getReadTimeout() {
		return 60000;
	}

	String serverUrl = null;
	boolean lastIsDebugServer = false;
	public String serverUrl() {
		if(serverUrl == null || lastIsDebugServer != AppContext.getInstance().getSharedStore().isDebugServer()) {
			lastIsDebugServer = AppContext.getInstance().getSharedStore().isDebugServer();
			serverUrl = appEnvConf.getString("signage.backend.app", "http://player.example");		
			if(!serverUrl.endsWith("/")) {
				serverUrl = serverUrl + "/";
			}
		}
		return serverUrl;
	};

	@Override
	public String staticMediaUrl() {
		// Read on every call rather than cached, with a trailing slash added when absent.
		String result = appEnvConf.getString("static.media.server", "http://static.player.example/");
		if(!result.endsWith("/")) 
			result = result + "/";
		return result;
	}

	/* (non-Javadoc)
	 * @see com.evbetia.player.app.conf.IAppContext#getServerUrl(java.lang.String)
	 */
	@Override
	public String getServerUrl(String uri) {	
		return uri != null ? (serverUrl() + uri) : serverUrl();
	}

	@Override
	public String getScreenUrl(String screenKey) {
		return serverUrl() + AppContext.SCREEN_URL + screenKey;
	}

	@Override
	public String getScreenPlaylistUrl(String screenKey) {
		return serverUrl() + AppContext.SCREEN_PLAYLIST_URL + screenKey;
	}

	@Override
	public String getCreativeUrl(String creative) {
		return serverUrl() + AppContext.CREATIVE_URL + creative;
	}

	@Override
	public String getContentUrl(String contentKey) {
		return serverUrl() + AppContext.CONTENT_URL + contentKey;
	}

	@Override
	public String getMediaReportUrl() {
		// Returned exactly as configured; unlike the server root, no trailing slash is added.
		return appEnvConf.getString("signage.backend.report", "http://collector.player.example");
	}
	
	@Override
	public String getMonitorReportUrl() {
		return appEnvConf.getString("signage.backend.monitor", "http://collector.player.example");
	}
	
	@Override
	public String getSafeMessage(String text) {
		// replaceAll treats the pattern as a regular expression, so the dots in the listed
		// addresses match any character. Each match becomes "signage", and null input returns
		// null.
		return text != null ? text.replaceAll("(acmeplay)|(203.0.113.10)|(203.0.113.11)", "signage") : null;
	}

	@Override
	public PlayerStatus getPlayerStatus() {
		return playerStatus;
	}
	
	protected void setPlayerStatus(PlayerStatus playerStatus) {
		this.playerStatus = playerStatus;
	}

	@Override
	public IPlayerInfo getPlayerInfo() {
		return playerInfo;
	}

	@Override
	public boolean isMainProcess() {
		return isMainProcess;
	}

	@Override
	public String getProcessLabel() {
		return processLabel;
	}

	/**
	 * Provides update interval in milliseconds.
	 * 
	 * @return interval in milliseconds
	 */
	@Override
	public int getScreenUpdateInterval() {
		// The frequency is in minutes, e.g. 2.5 gives 2.5 * 60 * 1000 = 150000 ms; the cast drops
		// any fraction of a millisecond.
		float syncInMinutes = getSharedStore().getScreenSyncFrequency();
		return (int) (syncInMinutes * 60 * 1000);
	}

	@Override
	public File getStorageDirectory() {
		return storageDirectory;
	}

	@Override
	public IEnvConf getEnvConf() {
		return appEnvConf;
	}
	
	@Override
	public IPropertyStore getPlayerStore() {
		return runtimeStore;
	}
}
