package com.evbetia.player.app.conf;

import java.io.File;

/**
 * Handler of caching for content which provided in cacheable way
 */
public interface IContentCacheManager {
  
  public boolean store(String key, String content);
  
  public String getCachedString(String key);
  
  public boolean isCached(String key);
  
  /**
   * In ContentCacheManager this also touches the key's access timestamp.
   */
  public File getCachedFile(String key);
  
  /**
   * Returns null when the file is missing or has zero length.
   */
  public File getCachedFileIfExists(String key);
  
  public boolean remove(String key);
    
  public void setModifiedTimestamp(String key, long value);
  
  /**
   * -1 when no value is stored or the value cannot be parsed.
   */
  public long getModifiedTimestamp(String key);
  

  /**
   * Set current timestamp as the last time of the file 
   * {@link FileInfo} associated with current key 
   * accessed.  
   * 
   */
  public void setAccessTimestamp(String key);
  
  /**
   * Set current timestamp as the last time of the file 
   * {@link FileInfo} associated with current key 
   * accessed.  
   * 
   */
  public void setAccessTimestamp(File file);
  
  /**
   * @return The last time of the file {@link FileInfo} associated with current key 
   * accessed.  
   * 
   */
  public long getAccessTimestamp(String key);
  
  /**
   * Clean the cache directory regarding the player-wide settings
   * @param checkTimestamp All files accessed before the checkTimestamp 
   * are deleted 
   * 
   */
  public void cleanCacheDir(long checkTimestamp);
  
  /**
   * Clean the given cache directory, checking the player-wide settings
   * only if checkConfSettings is set
   * @param checkTimestamp All files accessed before the checkTimestamp 
   * are deleted 
   * 
   */
  public void cleanCacheDir(File cacheDir, long checkTimestamp, boolean checkConfSettings);
  
  public long getAvailableMB();
  
  public boolean shouldCleanupCache();
  
  /**
   * Deletes everything except "font" folders, then recreates the directory and its .nomedia file.
   */
  public boolean clearCacheDir();
    
  
  /**
   * Each lock must be paired with the same kind of unlock for the same name.
   */
  public void lockRead(String name);
  
  public void lockWrite(String name);
  
  public void unlockRead(String name);
  
  public void unlockWrite(String name);

  public void init(IAppContext appContext);

  public void shutdown(IAppContext appContext);
  
}
