package com.evbetia.player.app.status;

import com.evbetia.player.model.update.IUpdateHandler;

/**
 * One cache entry in a download, with its completion taken from its update handler.
 */
public class DownloadStatusEntry {

    private String cacheName = null;
    private boolean downloadComplete = false;


    public DownloadStatusEntry(String cacheName, IUpdateHandler<?> updateHandler) {
        update(cacheName, updateHandler);
    }

    public void update(String cacheName, IUpdateHandler<?> updateHandler) {
        setCacheName(cacheName);
        // A null handler counts as complete, so the entry adds to both counters of the snapshot.
        setDownloadComplete(updateHandler == null ? true : updateHandler.isLoadComplete());
    }


    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    public void setDownloadComplete(boolean downloadComplete) {
        this.downloadComplete = downloadComplete;
    }

}
