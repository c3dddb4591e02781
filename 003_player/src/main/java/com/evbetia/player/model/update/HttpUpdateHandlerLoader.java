/*
 * Downloads a URL into a named cache entry for an update handler, and reuses the cached copy when
 * the server answers 304. loadData opens the connection with retries and turns error statuses into
 * an HttpResultException. It then streams the body into a '.part' temp file while reporting
 * progress to the handler, and finally validates the temp file and renames it over the cache file.
 * The temp entry stays write-locked for the whole call, while the cache entry is locked only
 * around the rename, so the two locks are always taken in that order. The handler's load size,
 * progress and download-failed flag are the state shared with the caller.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.Loggable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uses HTTP requests to load data from server and find occasional changes.
 *
 */
public class HttpUpdateHandlerLoader extends Loggable {

    /**
     * Loads content at given URL into the cache.
     * <p>
     * Uses If-Modified-Since to skip content that has not changed since the last download.
     *
     * @param url URL to retrieve data from.
     * @param connInitializer Callback for initializing the HTTP connection.
     */
    protected void loadData(UpdateHandlerBase<?> updateHandler, String url, String cacheName, IHttpConnInitializer connInitializer)
            throws IOException, InterruptedException {

        boolean downloadComplete = false;
        // At most retries + 1 = 6 attempts are made, and only while the status stays at 500 or
        // above.
        final int retries = 5;
        final int retryDelay = 2000;
        // A negative progress is raised to 0 so that progress counts up from zero for this load.
        if (updateHandler.getLoadProgress() < 0) {
            updateHandler.setLoadProgress(0);
        }

        URL u = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        Exception ex = null;
        IAppContext appContext = AppContext.getInstance();
        IContentCacheManager cacheManager = appContext.getCacheManager();
        // The body goes to '<cacheName>.part' first, so a failed or cancelled download never
        // overwrites the existing cache file.
        String tmpCacheName = cacheName + ".part";
        File cacheTmpFile = appContext.getCacheManager().getCachedFile(tmpCacheName);
        File cacheFile = appContext.getCacheManager().getCachedFile(cacheName);

        // 304 support by setting the ifModifiedSince fields
        long modified = 0, notModifiedSince = updateHandler.getNotModifiedSince();

        // This lock is held until the outer finally releases it, so it covers the download, the
        // rename and the cleanup.
        cacheManager.lockWrite(tmpCacheName);
        try {

            // Only an existing cache file supplies a timestamp for If-Modified-Since; with
            // modified left at 0, no conditional header is sent and the full body is fetched.
            if (cacheFile.exists()) {
                modified = cacheManager.getModifiedTimestamp(cacheName);
            }

            int trialCount = 0;
            int code = 500;
            // code starts at 500, so the loop runs at least once. Attempts with trialCount 0 to 3
            // follow each other immediately, while trialCount 4 and 5 wait retryDelay first. Any
            // status below 500 ends the loop.
            while (trialCount <= retries && code >= 500) {
                ex = null;
                if (trialCount > 3) {
                    Thread.sleep(retryDelay);
                }

                if (conn != null) {
                    // disconnect last trial
                    conn.disconnect();
                }
                u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(appContext.getConnectionTimeout());
                conn.setReadTimeout(appContext.getReadTimeout());
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setInstanceFollowRedirects(true);
                // 304 support by setting the ifModifiedSince fields
                if (modified > 0) {
                    conn.setIfModifiedSince(modified);
                }
                if (connInitializer != null) {
                    connInitializer.initConnection(conn);
                }

                logDebug("opening connection to " + url);
                try {
                    conn.connect();
                    // If reading the status throws, it is read once more. A second failure
                    // propagates, unless it is an EOFException, which the catch below turns into a
                    // retry.
                    try {
                        code = conn.getResponseCode();
                    } catch (Exception e1) {
                        // second attempt to read the response code
                        code = conn.getResponseCode();
                    }

                } catch (EOFException e) {
                    // an EOFException on connect is treated like a server error and retried
                    code = 500;
                    ex = e;
                }
                trialCount++;
            }

            if (conn == null) {
                throw new RuntimeException();
            }
            // A status of 400 or more, including a 5xx still present after the last retry, becomes
            // an HttpResultException that carries the error body with its line breaks dropped.
            // Failures while reading the body are swallowed so that the status is still reported.
            if (ex == null && code >= 400) {
                StringBuilder err = new StringBuilder("error ").append(code);
                StringBuilder data = new StringBuilder();
                try {
                    try {
                        in = conn.getErrorStream();
                    } catch (Exception e1) {
                        in = conn.getInputStream();
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line = reader.readLine();
                    while (line != null) {
                        data.append(line);
                        line = reader.readLine();
                    }
                } catch (Exception e2) {
                    // ignore
                }
                ex = new HttpResultException(code, err.toString(), data.toString());
            }
            // Both an EOFException on the last attempt and an error status end the call with an
            // IOException.
            if (ex != null) {
                if (ex instanceof IOException) {
                    throw (IOException) ex;
                } else {
                    throw new IOException(ex.getMessage(), ex);
                }
            }
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // 304 not modified - do not re-read data
                logDebug("HTTP_NOT_MODIFIED, skip " + url);
                // The handler's notModifiedSince replaces the stored timestamp when it is newer,
                // so later requests send the later date.
                if (notModifiedSince > modified) {
                    cacheManager.setModifiedTimestamp(cacheName, notModifiedSince);
                }
                // Size and progress are both set to the cached file's length, so the handler sees
                // the load as finished without any data being read.
                int loadSize = (int) cacheFile.length();
                updateHandler.setLoadSize(loadSize);
                updateHandler.setLoadProgress(loadSize);
                updateHandler.dispatchProgress(loadSize);
                return;
            }

            // process response
            int totalSize = conn.getContentLength();
            // getContentLength returns -1 when no length is sent; the read loop then resets the
            // size to -1 after the first chunk.
            updateHandler.setLoadSize(totalSize);
            in = new BufferedInputStream(conn.getInputStream(), 16 * 1024);

            logDebug("reading data from " + url);
            if (!cacheTmpFile.getParentFile().exists()) {
                cacheTmpFile.getParentFile().mkdirs();
            }
            out = new BufferedOutputStream(new FileOutputStream(cacheTmpFile), 16 * 1024);

            // read and forward data
            long totalRead = 0l;
            long lastProgressMsgSent = System.currentTimeMillis();
            long lastSomeSleep = System.currentTimeMillis();
            int r = -1;
            byte[] data = new byte[0x2000];
            try {
                // Reads 8 KiB chunks and checks the terminated flag after each one. On
                // cancellation the file is closed and an InterruptedException is thrown, and the
                // finally block deletes the partial file.
                while ((r = in.read(data)) > 0) {
                    if (updateHandler.isTerminated()) {
                        logDebug("handler is terminated, interrupting download");
                        out.close();
                        out = null;
                        throw new InterruptedException("download has been canceled");
                    }

                    out.write(data, 0, r);
                    totalRead += r;
                    // Example: with totalSize 1000, the size is reset to -1 once 1200 bytes have
                    // been read.
                    if (totalSize < totalRead) {
                        updateHandler.setLoadSize(-1);
                    }
                    updateHandler.setLoadProgress((int) totalRead);
                    // Only when the handler already counts as load complete does the loop sleep 10
                    // ms, at most once per second. Handlers without a positive update interval
                    // also get a progress dispatch at most once per second.
                    if (updateHandler.isLoadComplete()) {
                        if (System.currentTimeMillis() - lastSomeSleep > 1000) {
                            lastSomeSleep = System.currentTimeMillis();
                            Thread.sleep(10);
                        }
                        if (updateHandler.getUpdateInterval() <= 0 && System.currentTimeMillis() - lastProgressMsgSent > 1000) {
                            lastProgressMsgSent = System.currentTimeMillis();
                            updateHandler.dispatchProgress(totalRead);
                        }
                    }
                }
                out.flush();
            } finally {
                if (out != null) {
                    out.close();
                }
                out = null;
            }

            logDebug("done reading data from " + url);
            cacheTmpFile = new File(cacheTmpFile.getAbsolutePath());
            // A file shorter than the count of bytes read means data was lost on write, and fewer
            // than 2 bytes is rejected as empty content.
            if (cacheTmpFile.length() < totalRead && totalRead > 0) {
                throw new IOException("error writing to disk");
            }
            if (cacheTmpFile.length() < 2) {
                throw new IOException("empty content received");
            }

            // close, rename and add to cache
            try {
                // This lock is nested inside the temp-entry lock and held only for the rename and
                // the timestamp update.
                cacheManager.lockWrite(cacheName);
                renameFile(cacheTmpFile, cacheFile);
                // getLastModified is 0 when the header is absent. The newer of it and
                // notModifiedSince is stored for the next If-Modified-Since.
                modified = conn.getLastModified();
                if (notModifiedSince > modified) {
                    modified = notModifiedSince;
                }
                cacheManager.setModifiedTimestamp(cacheName, modified);
            } finally {
                cacheManager.unlockWrite(cacheName);
            }

            logDebug("renamed tmp to cache file " + cacheFile + " for " + url);
            cacheFile = null;

            // inform progress listener about completion
            updateHandler.dispatchProgress(totalRead);
            downloadComplete = true;

        } finally {
            // Runs on every exit: it sets the failed flag from downloadComplete and deletes the
            // temp file, which does nothing after a successful rename. It also closes the streams,
            // disconnects and releases the temp lock.
            updateHandler.setDownloadFailed(!downloadComplete);

            if (null != cacheTmpFile) {
                cacheTmpFile.delete();
            }
            if (null != in) {
                try {
                    in.close();
                } catch (Exception e3) {
                    logError("error closing in");
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e4) {
                    logError("error closing out");
                }
            }
            if (null != conn) {
                conn.disconnect();
            }
            cacheManager.unlockWrite(tmpCacheName);
        }
    }

    /**
     * When the cache file exists and its name starts with 'screen.', the new data must first parse
     * into PlaylistModel; otherwise the old file is kept. The old file is deleted before renameTo
     * runs, so a failed rename leaves no cache file.
     */
    private void renameFile(File cacheTmpFile, File cacheFile) throws IOException {
        if (cacheFile.exists()) {
            if (cacheFile.getName().startsWith("screen.")) {
                // check JSON data on temporary file
                try (Reader reader = new BufferedReader(new FileReader(cacheTmpFile))) {
                    ScreenModel.SCREEN_GSON.fromJson(reader, PlaylistModel.class);
                } catch (Exception e) {
                    throw new IOException("broken screen JSON received, aborting rename commit for "
                                + cacheTmpFile.getName(), e);
                }
            }

            // delete old file
            if (!cacheFile.delete()) {
                throw new IOException("can not delete old cache file " + cacheFile);
            }
        }

        // rename and add to cache
        if (!cacheTmpFile.renameTo(cacheFile)) {
            throw new IOException("can not rename new data file to cache file " + cacheFile);
        }
    }

}
