/*
 * Keeps cached content as files under a "cache" directory in the app's storage, one file per key,
 * plus side files for each key: "<key>.accessed", whose last-modified time is the key's last
 * access, and "<key>.modified", which holds a stored timestamp. Every key read or write takes a
 * per-name lock and the read side of clearLock, so clearCacheDir, which takes the write side,
 * waits for them and holds new ones off. init must run first; until then, and after shutdown,
 * getContentCacheDir throws. Cleanup deletes the least recently accessed files, driven by age and
 * free-space limits from the shared store.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.FileInfo;
import com.evbetia.player.util.LockPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FilenameUtils;

/**
 * Manages content stored in device file system
 *
 */
public class ContentCacheManager extends Loggable implements IContentCacheManager {
  
  /**
   * Marker file kept in the cache directory; prepareCacheDirectory recreates it and the cleanup
   * scan never lists it for deletion.
   */
  private static final String NOMEDIA = ".nomedia";
  private static final String MODIFIED_SUFFIX = ".modified";
  private static final String ACCESSED_SUFFIX = ".accessed";
  private static final String PART_SUFFIX = ".part";
  private static final String TMP_SUFFIX = ".tmp";
  
  /**
   * Side-file suffixes; isMetaFile checks them so that touching a side file never creates an
   * ".accessed" file for that side file in turn.
   */
  private static final String[] META_SUFFIXES = new String[] {MODIFIED_SUFFIX, ACCESSED_SUFFIX, PART_SUFFIX, TMP_SUFFIX};

  IAppContext appContext;
  
  /**
   * Per-name locks, keyed by cache key or, in the public cleanCacheDir, by a directory's absolute
   * path.
   */
  LockPool cacheLockPool = new LockPool();
  /**
   * Its read side is held by every lockRead/lockWrite caller and its write side only by
   * clearCacheDir, so a full clear never overlaps a key operation.
   */
  ReentrantReadWriteLock clearLock = new ReentrantReadWriteLock();
  /**
   * Only tried, never waited on, so a second automatic cleanup skips instead of queuing.
   */
  ReentrantReadWriteLock cleanLock = new ReentrantReadWriteLock();
    
  @Override
  public void init(IAppContext appContext) {
    isShutdown = false;
    this.appContext = appContext;
    try {
      File root = appContext.getStorageDirectory(); 
      File cacheDir = new File(root, "cache");
      // The mkdirs result is not used; the isDirectory check below decides success.
      cacheDir.mkdirs();
      
       if (!cacheDir.isDirectory()) {
         throw new RuntimeException("can't create directory paths " + cacheDir);
       }
      
      contentCacheDir = cacheDir; 
      contentCacheDirError = null;
      prepareCacheDirectory(contentCacheDir);
    } catch (Throwable ex) {
      AppContext.logger().error(ContentCacheManager.class, "error initializing content directory", ex);      
      contentCacheDirError = ex.getMessage();
    }
  }
  
  /**
   * Creates the marker, and its directory if missing; an existing marker is left untouched.
   */
  public void prepareCacheDirectory(File cacheDirectory) throws IOException {
      File nomediaFile = new File(cacheDirectory, ContentCacheManager.NOMEDIA);
      if (!nomediaFile.exists()) {
        if (!nomediaFile.getParentFile().exists()){
          nomediaFile.getParentFile().mkdirs();
        }
        boolean res = nomediaFile.createNewFile();
        logDebug(ContentCacheManager.NOMEDIA + nomediaFile + " created: " + res);
      }
  }

  @Override
  public void shutdown(IAppContext appContext) {
    isShutdown = true;
    // With the directory nulled, getContentCacheDir throws the "not initialized" message.
    contentCacheDir = null;  
    contentCacheDirError = "not initialized";
    this.appContext = null;
  }
  
  @Override
  public boolean store(String key, String content) {
    byte[] contentBytes;
    try {
      // UTF-8 matches the decoding in getCachedString, so text round-trips; the platform charset
      // is only a fallback.
      contentBytes = content.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      logError("ContentCacheManager utf8 not supported");
      contentBytes = content.getBytes();
    } 
    return store(key, contentBytes);
  }
  
  /**
   * Overwrites the key's file under its write lock; any exception while opening or writing is
   * logged and returned as false, and the lock is released in every case.
   */
  private boolean store(String key, byte[] binaryData) {
    lockWrite(key);
    try {
      if (isLogTrace()) {
        logTrace("ContentCacheManager storing data for key " + key);
      }
      // getCachedFile also refreshes the key's ".accessed" file, so storing counts as an access.
      OutputStream fos = new BufferedOutputStream(new FileOutputStream(getCachedFile(key)));
      try {
        fos.write(binaryData);
      } finally {
        try {
          fos.close();
        } catch (Throwable t) {
          logError("ContentCacheManager error closing stream");
        }
      }
      return true;
    } catch (Exception e) {
      logError("ContentCacheManager error storing cache " + e);
      return false;
    } finally {
      unlockWrite(key);
    }
  }
  
  @Override
  public String getCachedString(String key) {
    if (isLogTrace()) {
      logTrace("ContentCacheManager loading cache for key " + key);
    }
    byte[] binaryCnt = getCachedBytes(key);
    if (binaryCnt != null) {
      try {
        return new String(binaryCnt, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        logError("ContentCacheManager utf8 not supported");
        return new String(binaryCnt);
      }
    }
    return null;
  } 
  
  private byte[] getCachedBytes(String key) {
    File f = getCachedFile(key);
    lockRead(key);
    try {
      // A missing file reports length 0, so absent and empty files both yield null.
      if (f.length() <= 0) return null;
      byte[] buffer = new byte[(int) f.length()];
      InputStream fis = new BufferedInputStream(new FileInputStream(f)) ;
      try {
        fis.read(buffer);
      } finally {
        try {
          fis.close();
        } catch (Throwable t) {
          logError("ContentCacheManager error closing stream");
        }
      }
      return buffer;
    } catch (Exception e) {      
      logError("ContentCacheManager error reading " + f.length() + " bytes from " + f.getAbsolutePath());
    } finally {
      unlockRead(key);
    }
    return null;
  }
  
  @Override
  public boolean isCached(String key) {    
    // Zero-length files count as not cached, as getCachedFileIfExists rejects them.
    return getCachedFileIfExists(key) != null;
  }
  
  /**
   * @return 
   *   file as the storage for the key even if the file does not exists yet.
   *   This method is non-blocking.
   *   There is no guarantee for the file to be unchanged after attempting 
   *   to read from it, see #getCachedFileIfExists 
   */
  @Override
  public File getCachedFile(String key) {
    // Neither locked nor checked for existence; a key containing separators resolves to a path in
    // a subdirectory.
    File cachedFile = new File(this.getCacheDir(), key);
    // Every lookup, including isCached, remove and store, marks the key as accessed.
    setAccessTimestamp(key);
    return cachedFile;
  }
  
  @Override
  public File getCachedFileIfExists(String key) {
    lockRead(key);
    try {
      File f = getCachedFile(key);
      if (f == null || !f.exists()) {
        return null;
      }      
      if (f.length() <= 0) { // size is zero - result is invalid
        return null;
      }      
      return f;
    } finally {
      unlockRead(key);
    }
  }
  
  @Override
  public boolean remove(String key) {
    lockWrite(key);
    try {
      File cacheFile = getCachedFileIfExists(key);
      // Nothing to delete, whether absent or empty, counts as success; the ".accessed" side file
      // stays.
      if (cacheFile == null) return true;
      return cacheFile.delete();
    } finally {
      unlockWrite(key);
    }
  }
    
  protected File getCacheDir() {
    return getContentCacheDir();
  }
  
    
  /**
   * Earliest access time among files left after the last automatic cleanup; while still 0,
   * isOldFilesCleanupRequired is true for any max age shorter than the time since the epoch.
   */
  private long oldestAccessTimestamp = 0;
  
  /**
   * volatile so a shutdown from another thread is seen by a running cleanup loop at its next file.
   */
  volatile boolean isShutdown = false;
  
  /**
   * Compares file names only, ignoring directories, so sorting and binary search in findAccessFile
   * work on bare names.
   */
  private class AccessFilePathComapator implements Comparator<String> {
    @Override
    public int compare(String lhs, String rhs) {
      return FilenameUtils.getName(lhs).compareTo(FilenameUtils.getName(rhs));
    }
  }
  
  /**
   * Orders the oldest access first.
   */
  private class FileInfoComapator implements Comparator<FileInfo> {
    @Override
    public int compare(FileInfo lhs, FileInfo rhs) {
      return lhs.getAccessedTimestamp().compareTo(rhs.getAccessedTimestamp());
    }
  }
  
  @Override
  public void cleanCacheDir(long checkTimestamp) {    
    if (shouldCleanupCache()) {       
      // The lock is only tried, so a concurrent caller does not wait for the running cleanup.
      if (cleanLock.writeLock().tryLock()) {
        try {
          if (isLogDebug())
            logDebug("Starting cleanup of the cache folder");       
          cleanCacheDir(getContentCacheDir(), checkTimestamp, true, true);
          if (isLogDebug())
            logDebug("Finished cleanup of the cache folder");
        } catch (Exception ex) {
          logError("error cleaning cache directory", ex);
        } finally {
          cleanLock.writeLock().unlock();    
        }        
      } else {
        // In debug mode the overlap is reported by throwing; otherwise the call just returns.
        boolean isDebug = appContext.getSharedStore().isDebug();
        if (isDebug) {
          throw new RuntimeException("tried to get a 'cleanLock' without success. Cache cleaning was already under way by other thread");
        }
      }
    }
  }

  
  
  @Override
  public boolean shouldCleanupCache() {    
    boolean result = false;
    if (isShutdown) {
      result = false;
    } else if (isAutoCleanCacheEnabled()) {
      if (getContentCacheDir().exists()) {
        long minFreeCacheMb = appContext.getSharedStore().getMinFreeCache();
        long availableMb = getAvailableMB();
        // Low space alone starts a cleanup: with minFreeCache 500 and 400 MB free this is true.
        boolean checkBottomTreshold = availableMb < minFreeCacheMb;
        
        boolean oldFilesCleanupRequired = isOldFilesCleanupRequired();
        if (isLogDebug()) {
          logDebug("availableMb = " + availableMb);
          logDebug("minFreeCacheMb = " + minFreeCacheMb);
          logDebug("checkBottomTreshold = " + checkBottomTreshold);
          logDebug("oldFilesCleanupRequired = " + oldFilesCleanupRequired);
        }
        
        // check bottom treshold & max file age
        if (checkBottomTreshold || oldFilesCleanupRequired) { 
          result = true;
        }
      }
    }
    if (isLogDebug())
      logDebug("shouldCleanupCache returns '" + result + "'");
        
    return result;
  }
  
  public boolean isOldFilesCleanupRequired() { 
    long currentTime = System.currentTimeMillis();
    long maxFileAgeDays = AppContext.getInstance().getSharedStore().getMaxFileAge();
    // maxFileAgeDays is a long, so the product is in milliseconds as a long: 7 days gives
    // 604,800,000 ms.
    if ((oldestAccessTimestamp + maxFileAgeDays * 1000 * 3600 * 24)
        < currentTime) { 
      return true;
    }    
    return false;
  }

  public boolean isAutoCleanCacheEnabled() {
    return AppContext.getInstance().getSharedStore().isAutoCleanCache();
  }
  
  @Override
  public void cleanCacheDir(File cacheDir, long checkTimestamp, boolean checkConfSettings) {
    // Locks the directory path as one name rather than each key, and leaves oldestAccessTimestamp
    // unchanged.
    lockWrite(cacheDir.getAbsolutePath());
    try {
      cleanCacheDir(cacheDir, checkTimestamp, checkConfSettings, false);
    } finally {
      unlockWrite(cacheDir.getAbsolutePath());
    }
  }
  
  private void cleanCacheDir(File cacheDir, long checkTimestamp, 
                             boolean checkConfSettings, 
                             boolean updateLatestTimestamp) {
    
    // collect files
    ArrayList<FileInfo> filesToDelete = new ArrayList<FileInfo>();
    HashMap<String, File> accessFilesMap = new HashMap<String, File>(); 
    
    // Fills both collections in one walk: data files into the list, ".accessed" files into the map
    // keyed by the path without the suffix.
    getAllCachedFiles(cacheDir, filesToDelete, accessFilesMap);
    
    // Search for the appropriate access files
    ArrayList<String> accessFilesIndex = new ArrayList<String>(accessFilesMap.keySet().size());
    
    for (File accessFile : accessFilesMap.values()){
    	// Stripping ".accessed" gives the data-file path each access file belongs to, which is
    	// also its map key.
    	String accessFilePath = accessFile.getAbsolutePath();
    	accessFilesIndex.add(accessFilePath.substring(0, 
    			accessFilePath.length() - ACCESSED_SUFFIX.length()));
    }
    // Sorted by bare name so findAccessFile can binary-search it.
    Collections.sort(accessFilesIndex, new AccessFilePathComapator());
    
    for (FileInfo fileInfo: filesToDelete){
    	findAccessFile(accessFilesMap, accessFilesIndex, fileInfo);
    }
    
    // delete files
    
    if (checkConfSettings){
      // Oldest access first, so free-space deletion removes the least recently used files first
      // and stops keeping newer ones once space is back.
      Collections.sort(filesToDelete, new FileInfoComapator());
    }
    
    for(FileInfo fileToDelete : filesToDelete) {
      if (isShutdown) return;
        
      if (shouldBeCleaned(checkTimestamp, fileToDelete, checkConfSettings)) {
        logDebug("cleaning cache file " + fileToDelete.getAbsolutePath() );
        fileToDelete.getFile().delete();
        // Marks the entry so the timestamp pass below skips it.
        fileToDelete.setDeleted(true);
        if (fileToDelete.getAccessFile() != null){
            fileToDelete.getAccessFile().delete();
        }
      }      
    }
    
    // Reset to now, then lowered to the earliest access time of surviving files; files without an
    // access file do not count.
    if (updateLatestTimestamp)
      oldestAccessTimestamp = System.currentTimeMillis();
    for (FileInfo fileToDelete : filesToDelete) {
      if (!fileToDelete.isDeleted()){
        if (updateLatestTimestamp && fileToDelete.getAccessFile() != null){
          long lastAccessed = fileToDelete.getAccessedTimestamp(); 
          oldestAccessTimestamp = oldestAccessTimestamp <= lastAccessed ? 
                                  oldestAccessTimestamp : lastAccessed;
        }
      }
    }
    
  }

  private void findAccessFile(HashMap<String, File> accessFilesMap,
			ArrayList<String> accessFilesIndex, FileInfo fileInfo) {
		File accessFile = null;
		if (isShutdown) {
			return;
		}

		// The key is the data file's absolute path, but the comparator uses only its name; a hit
		// returns the match index, a miss returns minus the insertion point minus one, which is
		// turned back into the insertion point.
		int index = Collections.binarySearch(accessFilesIndex,
				fileInfo.getAbsolutePath(), new AccessFilePathComapator());

		if (index >= 0 && index < accessFilesIndex.size()) {
			accessFile = findAccessFile(accessFilesMap, accessFilesIndex,
					fileInfo, index);
		} else if (index < 0) {
			index = -index - 1;
			accessFile = findAccessFile(accessFilesMap, accessFilesIndex,
					fileInfo, index);
		}

		if (accessFile != null) {
			// The access time is the access file's last-modified time.
			fileInfo.setAccessedTimestamp(accessFile.lastModified());
			fileInfo.setAccessFile(accessFile);
		}
	}

  /*
   * Seek for the appropriate access file among elem between 
   * index -1, index and index + 1
   */
  private File findAccessFile(HashMap<String, File> accessFilesMap,
      ArrayList<String> accessFilesIndex, FileInfo fileInfo, int index) {
    // The first match in the order index-1, index, index+1 wins, and a match is a name prefix:
    // "clip.mp4.part" misses the search, its insertion point lands just after "clip.mp4", and the
    // index-1 check matches because "clip.mp4.part" starts with "clip.mp4".
    File accessFile = null;
    String indexAccessFile;
    if (accessFile == null) {
      if (index > 0) {
        indexAccessFile = FilenameUtils.getName(accessFilesIndex
                                                  .get(index - 1));
        if (fileInfo.getName().startsWith(indexAccessFile)) {
          accessFile = accessFilesMap.get(accessFilesIndex.get(index - 1));
        }
      }
    }
    if (accessFile == null && index < accessFilesIndex.size()) {
      indexAccessFile = FilenameUtils.getName(accessFilesIndex.get(index));
      if (fileInfo.getName().startsWith(indexAccessFile)) {
        accessFile = accessFilesMap.get(accessFilesIndex.get(index));
      }
    }
    if (accessFile == null) {
      if (index + 1 < accessFilesIndex.size()) {
        indexAccessFile = FilenameUtils.getName(accessFilesIndex
                                                  .get(index + 1));
        if (fileInfo.getName().startsWith(indexAccessFile)) {
          accessFile = accessFilesMap.get(accessFilesIndex.get(index + 1));
        }
      }
    }
    return accessFile;
  }

  private boolean shouldBeCleaned(long checkTimestamp, FileInfo fileToDelete, boolean userConfSettings) {
    // A grace minute before checkTimestamp T: a file accessed at T-30000 is kept, one accessed at
    // T-120000 goes on to the checks below.
    if ((fileToDelete.getAccessedTimestamp() + 60000) > checkTimestamp) {
      return false;
    } 
    if (userConfSettings) {
      long maxFileAgeDays = appContext.getSharedStore().getMaxFileAge();
      // Files older than the max age are deleted whatever the free space.
      if ((fileToDelete.getAccessedTimestamp() + maxFileAgeDays * 1000 * 3600 * 24)
          < System.currentTimeMillis()) { 
        return true;
      }  
        
      long availableMB = getAvailableMB();
      long maxFreeCache = appContext.getSharedStore().getMaxFreeCache(); 
      // Free space is re-read for each file, so with maxFreeCache 1000 a cleanup started at 400 MB
      // free deletes oldest files until 1000 MB is free.
      if (maxFreeCache > availableMB) {
        return true;
      }
    } else {
      // Without conf settings, every file outside the grace minute is deleted.
      return true;
    }
    return false;
  }
    
  @Override
  public long getAvailableMB() {
    long availableBytes = appContext.getAvailableSpace(getCacheDir());
    // Integer division truncates: 1,572,864 bytes gives 1 MB.
    long availableMb = availableBytes / 1048576; 
    return availableMb;
  }
  
  private void getAllCachedFiles(File dir, ArrayList<FileInfo> files, HashMap<String, File> accessFilesMap) {
    if (dir.isDirectory()) {
      for(File child : dir.listFiles()) {
        // "font" directories are skipped at any depth, so their files are never cleaned.
        if (child.isDirectory() && !"font".equals(child.getName())) {
          getAllCachedFiles(child, files, accessFilesMap);
        } else if (child.isFile()) {
        	if (child.getName().endsWith(ACCESSED_SUFFIX)){
        		String childPath = child.getAbsolutePath();
        		accessFilesMap.put(childPath.substring(0, 
        				childPath.length() - ACCESSED_SUFFIX.length()), child);
        	} else if (!child.getName().equals(NOMEDIA)) {
                files.add(new FileInfo(child));
        	}
        }
      }
    }
  }
  
  /**
   * Returns the path relative to the cache directory: with cache "/s/cache", "/s/cache/a/b.mp4"
   * gives "a/b.mp4".
   */
  private String getCacheName(File file) {
    String cachePath = getCacheDir().getAbsolutePath();
    String filePath = file.getAbsolutePath();
    // Null for files outside the cache directory or for the directory itself.
    if (!filePath.startsWith(cachePath) || filePath.length() <= cachePath.length() + 1) return null;
    int nameStart = cachePath.length();
    if (filePath.charAt(nameStart) == File.separatorChar) nameStart++;
    return filePath.substring(nameStart);
  }

  @Override
  public boolean clearCacheDir() {
    boolean result = true;
    // Waits until every lockRead/lockWrite holder has released, then blocks new ones until the
    // clear ends.
    clearLock.writeLock().lock();
    try {
      File cacheDir = getContentCacheDir();
      if (cacheDir != null) {
        result = deleteRecursive(cacheDir);
        // Recreates the directory and marker after the delete.
        prepareCacheDirectory(cacheDir);
      }
    } catch (Exception ex) {  
      logError("error cleaning cache directory", ex);    
    } finally {
      clearLock.writeLock().unlock();    
    }
    return result;
  }
    
  private boolean deleteRecursive(File fileOrDirectory) {
    boolean result = true;
    if (fileOrDirectory.isDirectory()) {
      for (File child : fileOrDirectory.listFiles()) {
        // "font" directories at any depth are kept with their contents; a plain file named "font"
        // is still deleted.
        if (!child.isDirectory() || !"font".equals(child.getName())) {
          // With &&, once one child fails the remaining siblings are not attempted.
          result = result && deleteRecursive(child);
        }
      }
    }
    if (!fileOrDirectory.delete()) {
      logError("error cleaning cache file " + fileOrDirectory);
      // The cache directory itself fails to delete while a kept "font" directory remains in it;
      // that alone does not make the result false.
      if (!fileOrDirectory.equals(getCacheDir())) {
        result = false;
      }
    }
    return result;
  }


  @Override
  public void setModifiedTimestamp(String key, long value) {    
    // Zero is never stored, so getModifiedTimestamp keeps the previous value or -1.
    if (value != 0) {
      // The side key ends with ".modified", so isMetaFile stops store from creating an ".accessed"
      // file for it.
      store(key + MODIFIED_SUFFIX, Long.toString(value));
    }
  }

  @Override
  public long getModifiedTimestamp(String key) {
    String timestampStr = getCachedString(key + MODIFIED_SUFFIX);
    long timestamp = -1;
    if (timestampStr != null) {
      try {
        timestamp = Long.parseLong(timestampStr);
      } catch (Exception e) {
        // unparsable value, keep -1
      }
    }
    // -1 when no value was stored or the text does not parse as a long.
    return timestamp;
  }
  
  
  @Override
  public void lockRead(String name) {
    // Both lock methods take clearLock first and then the name lock, in the same order.
    clearLock.readLock().lock();
    cacheLockPool.lockRead(name);
  }
  
  @Override
  public void lockWrite(String name) {
    clearLock.readLock().lock();
    cacheLockPool.lockWrite(name);
  }
  
  @Override
  public void unlockRead(String name) {
    clearLock.readLock().unlock();
    cacheLockPool.unlockRead(name);
  }
  
  @Override
  public void unlockWrite(String name) {
    clearLock.readLock().unlock();
    cacheLockPool.unlockWrite(name);
  }
  
  @Override
  public void setAccessTimestamp(String key) {
    if(isMetaFile(key))
      return;
    
    File lastAccessFile = new File(this.getCacheDir(), key + ACCESSED_SUFFIX);

    try {
      if (lastAccessFile.exists()) { 
        long time = System.currentTimeMillis();
        // The access time is this file's last-modified time; a newly created file gets the current
        // time from the file system.
        lastAccessFile.setLastModified(time);
      } else {
        lastAccessFile.getParentFile().mkdirs();                
        lastAccessFile.createNewFile();
      }         
    } catch (IOException e){
      logError("error while creating/updating the 'last accessed' file "
          + lastAccessFile.getAbsolutePath(), e);
    }
  }
  
  @Override
  public void setAccessTimestamp(File file) {
    // Keys are paths relative to the cache directory, so only files inside it can be marked.
    String cacheName = getCacheName(file);
    if (cacheName != null) {
      setAccessTimestamp(cacheName);
    } else {
        logWarning("The requested file is not cached: " 
                   + file.getAbsolutePath());
    }    
  }
  
  private boolean isMetaFile(String fileName){
    boolean found = false;
    // The loop stops at the first matching suffix.
    for (int i = 0; i < META_SUFFIXES.length && !found; i++){
      found = found || fileName.endsWith(META_SUFFIXES[i]);
    }
    
    return found;
  }

  @Override
  public long getAccessTimestamp(String key) {
    File lastAccessFile = new File(this.getCacheDir(), key + ACCESSED_SUFFIX);
   if (lastAccessFile.exists()) {
     return lastAccessFile.lastModified();
   }
   logWarning("Could not find the 'last accessed' file " 
       + lastAccessFile.getAbsolutePath());
   // 0 means no access file exists for the key.
   return 0;
  }
  
  File contentCacheDir = null;
  String contentCacheDirError = "not initialized";
  
  /**
   * Throws the message recorded by init or shutdown when no directory is set.
   */
  protected File getContentCacheDir() {
    if (contentCacheDir != null) {
      return this.contentCacheDir;
    } else {      
      throw new RuntimeException(this.contentCacheDirError);
    } 
  }
  
}
