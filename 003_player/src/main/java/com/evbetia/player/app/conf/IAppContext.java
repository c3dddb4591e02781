/*
 * Declares the app-wide context that services receive at init, giving access to other managers,
 * the shared store, player status, server and media URLs, timeouts, storage, logging, player
 * information and service start and stop. In the shown code, ContentCacheManager roots its "cache"
 * directory in getStorageDirectory, converts getAvailableSpace to megabytes, and reads its cleanup
 * limits and debug flag from getSharedStore; the context is handed in by init and dropped at
 * shutdown.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.model.update.IThreadManager;

import java.io.File;

public interface IAppContext {

  public String getProcessLabel();

  public boolean isMainProcess();

  public IContentCacheManager getCacheManager();

  public IThreadManager getUpdateManager();

  public IReportManager getReportManager();

  /**
   * Source of the cache limits, the max file age, the auto-clean flag and the debug flag used by
   * ContentCacheManager.
   */
  public SharedStore getSharedStore();

  public PlayerStatus getPlayerStatus();

  public int getScreenUpdateInterval();

  public boolean isOfflineIfCacheAvailable();

  public void setOfflineIfCacheAvailable(boolean offlineIfAvailable);

  public int getConnectionTimeout();

  public int getReadTimeout();

  public String getServerUrl(String baseUrl);

  public String getMediaReportUrl();

  public String getMonitorReportUrl();

  public String staticMediaUrl();

  public boolean isReportingEnabled();

  public int getReportInteval();

  public String getSafeMessage(String orig);

  public String getScreenUrl(String screenId);

  public String getScreenPlaylistUrl(String screenId);

  public String getCreativeUrl(String creativeId);

  public String getContentUrl(String contentId);

  /**
   * ContentCacheManager creates its "cache" directory inside this directory.
   */
  public File getStorageDirectory();

  /**
   * Read as bytes by ContentCacheManager, which divides by 1,048,576 to get megabytes.
   */
  public long getAvailableSpace(File f);

  public ILogger getLogger();

  public IPlayerInfo getPlayerInfo();

  public void destroyScreenServices();

  public void initScreenServices();

  public void shutdownAllServices();

  public void displayNotification(String title, int icon, int messageId, String to, String multiView);

  public void keepScreenOn(boolean bool);

  public boolean enableLogRecording(boolean enable, boolean force);

  public boolean enableRestartKeepAlive(boolean enable, boolean force);

  public boolean enableManageConsole(boolean enable, boolean force);

  public IEnvConf getEnvConf();

  public int[] getEnvSeed();

  public IPropertyStore getPlayerStore();

  public String getConfBin(int seedCode);

  /**
   * Print info about available and used Memory.
   */
  public void printMemoryInfo(StringBuilder buf);

  public IPlayerApiServiceClient getPlayerApi();
  
  public IMediaProcessor getMediaPreprocessor();
}
