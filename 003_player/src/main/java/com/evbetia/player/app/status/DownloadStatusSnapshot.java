/*
 * Records one download run: when it started, retried and ended, its state, and counters of total
 * and completed entries. Entries are added one at a time while the download runs. getFields
 * produces the map that DownloadStatus stores as JSON, and the map constructor rebuilds a snapshot
 * from that map. The rebuilt snapshot has no entry list, only the counters.
 */
package com.evbetia.player.app.status;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.HashMap;
import java.util.LinkedList;

public class DownloadStatusSnapshot extends Loggable {

    private LinkedList<DownloadStatusEntry> downloadStatuses = new LinkedList<>();

    /**
     * Times use -1 when not set, and both counters start at 0.
     */
    private Long loadingStart = -1L;
    private Long retryStart = -1L;
    private Long loadingEnd = -1L;
    private Long downloadedFiles = 0L;
    private Long totalFiles = 0L;
    private DownloadState downloadState;


    public DownloadStatusSnapshot(long loadingStart, DownloadState downloadState) {
        this.downloadState = downloadState;
        this.loadingStart = loadingStart;
    }

    public DownloadStatusSnapshot(HashMap<String, Object> statusMap) {
        // Each missing key falls back to -1, including both counters. An unknown state name leaves
        // downloadState null.
        this.loadingStart = statusMap.containsKey("loadingStart") ? ((Number)statusMap.get("loadingStart")).longValue() : -1L;
        this.retryStart = statusMap.containsKey("retryStart") ? ((Number)statusMap.get("retryStart")).longValue() : -1L;
        this.loadingEnd = statusMap.containsKey("loadingEnd") ? ((Number)statusMap.get("loadingEnd")).longValue() : -1L;
        this.downloadedFiles = statusMap.containsKey("downloadedFiles") ? ((Number)statusMap.get("downloadedFiles")).longValue() : -1L;
        this.totalFiles = statusMap.containsKey("totalFiles") ? ((Number)statusMap.get("totalFiles")).longValue() : -1L;
        this.downloadState = statusMap.containsKey("downloadState") ? DownloadState.getByName(statusMap.get("downloadState").toString()) : null;
    }

    /**
     * Each call adds one entry, so adding the same cache name twice counts it twice. Example:
     * three adds with one complete handler gives totalFiles=3 and downloadedFiles=1.
     */
    public synchronized void add(String cacheName, IUpdateHandler<?> updateHandler) {
        if (cacheName == null) {
            logWarning("Cannot update downloadStatus. cacheName=null");
            return;
        }
        DownloadStatusEntry entry = new DownloadStatusEntry(cacheName, updateHandler);
        downloadStatuses.add(entry);
        totalFiles++;
        if (entry.isDownloadComplete()) {
            downloadedFiles++;
        }
    }

    public long getLoadingStart() {
        return loadingStart;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    /**
     * The entry list is not included, so only times, counters and the state name reach the cache.
     */
    public HashMap<String, Object> getFields() {
        HashMap<String, Object> statusMap = new HashMap<>();
        statusMap.put("loadingStart", loadingStart);
        statusMap.put("retryStart", retryStart);
        statusMap.put("loadingEnd", loadingEnd);
        statusMap.put("downloadState", downloadState.getName());
        statusMap.put("downloadedFiles", downloadedFiles);
        statusMap.put("totalFiles", totalFiles);

        return statusMap;
    }

    public synchronized void update(DownloadStatusSnapshot newSnapshot) {
        // The entries are added to this object's own list, so later adds to either snapshot do not
        // affect the other list. The entry objects themselves are shared.
        downloadStatuses.clear();
        downloadStatuses.addAll(newSnapshot.downloadStatuses);
        this.loadingStart = newSnapshot.loadingStart;
        this.retryStart = newSnapshot.retryStart;
        this.loadingEnd = newSnapshot.loadingEnd;
        this.downloadedFiles = newSnapshot.downloadedFiles;
        this.totalFiles = newSnapshot.totalFiles;
        this.downloadState = newSnapshot.downloadState;
    }

    public void setRetryStart(long retryStart) {
        this.retryStart = retryStart;
    }

    public void setLoadingEnd(long loadingEnd) {
        this.loadingEnd = loadingEnd;
    }

    public Long getDownloadedFiles() {
        return downloadedFiles;
    }

    public Long getTotalFiles() {
        return totalFiles;
    }

}
