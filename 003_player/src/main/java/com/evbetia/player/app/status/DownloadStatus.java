/*
 * Holds the most recent download snapshot and keeps it as JSON in the content cache under
 * "downloadStatus", so it survives restarts. Saved snapshots either replace the held one or are
 * merged into it, and each save writes the JSON again. Reads reload from the cache when nothing is
 * held. Every access to the held snapshot and to the cache entry is guarded by statusSync.
 */
package com.evbetia.player.app.status;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.Map;

public class DownloadStatus extends Loggable implements IStatus {

    DownloadStatusSnapshot lastSnapshot = null;
    IContentCacheManager cacheManager = null;
    /**
     * Public so that callers can take the same lock around several calls.
     */
    public final Object statusSync = new Object();

    public void init(IAppContext appContext) {
        try {
            // Any failure is only logged, so the object may be left without a cache manager or a
            // loaded snapshot.
            cacheManager = appContext.getCacheManager();

            loadLastDownloadStatus();
        }
        catch (Exception e) {
            logError("Error while loading download status from cache", e);
        }
    }

    private void loadLastDownloadStatus() {
        Gson gson = new Gson();
        synchronized (statusSync) {
            if (cacheManager.isCached(getStatusName())) {
                HashMap<String, Object> statusMap = new HashMap<>();
                String statusStr = cacheManager.getCachedString(getStatusName());
                // Gson reads JSON numbers in an untyped map as Double, which is why the snapshot
                // constructor converts values through Number.
                statusMap = gson.fromJson(statusStr, statusMap.getClass());

                if (statusMap != null) {
                    lastSnapshot = new DownloadStatusSnapshot(statusMap);
                }
            }
        }
    }

    private void saveDownloadStatus() {
        Gson gson = new Gson();
        String statusStr = null;
        synchronized (statusSync) {
            if (lastSnapshot != null) {
                HashMap<String, Object> statusMap = lastSnapshot.getFields();
                // An empty map is not stored, so the cached entry keeps its previous content.
                if (statusMap != null && !statusMap.isEmpty()) {
                    statusStr = gson.toJson(statusMap);
                    cacheManager.store(getStatusName(), statusStr);
                }
            }
        }


    }

    @Override
    public Map<String, Object> getStatusMap() {
        // An empty map is returned when no snapshot is held and none can be loaded from the cache.
        HashMap<String, Object> statuses = new HashMap<>(3);

        synchronized (statusSync) {
            if (lastSnapshot == null) {
                loadLastDownloadStatus();
            }

            if (lastSnapshot != null) {
                statuses = lastSnapshot.getFields();
            } else {
                logWarning("no last download status and also not loaded from cache");
            }
        }

        return statuses;
    }

    public void saveDownloadStatus(final DownloadStatusSnapshot newSnapshot) {
        if (newSnapshot != null) {
            synchronized (statusSync) {
                // Example: a held snapshot started at 1000 and a new one started at 2000 means the
                // new object is kept. A start of 1000 or less copies its fields into the held
                // snapshot, so the loading start can also go back.
                if (lastSnapshot == null || newSnapshot.getLoadingStart() > lastSnapshot.getLoadingStart()) {
                    lastSnapshot = newSnapshot; // replace with newer snapshot
                }
                else { // update last
                    lastSnapshot.update(newSnapshot);
                }

                saveDownloadStatus();
            }
        }
    }

    @Override
    public String getStatusName() {
        return "downloadStatus";
    }

    public void markAccessed() {
        synchronized (statusSync) {
            // looking the entry up marks it as accessed in the cache
            cacheManager.isCached(getStatusName());
        }

    }

}
