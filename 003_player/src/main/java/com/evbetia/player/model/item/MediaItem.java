/*
 * Binds a playlist item to a cached media file. On first init it picks an update handler: if a
 * local file already exists under the cache name "media." plus the item key, it uses that file;
 * otherwise it uses a shared HTTP handler fetching the creative URL. getMedia, the download status
 * and the update methods all go through that cache name and handler, so init must run before them.
 */
package com.evbetia.player.model.item;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.DownloadStatusSnapshot;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public abstract class MediaItem<Model extends PlaylistItem<Model>> extends PlaylistItem<Model> implements IMediaFile {

    /**
     * Null until init runs, so getMedia and getDownloadStatus called before then pass a null name.
     */
    String cacheName;
    
    @Override
    public void init(int viewId) {
        if (!isInitialized()) {
            super.init(viewId);
            if (getUpdateHandler() == null) {
                Model model = (Model) this;
                // Set before the getMedia check below, which looks the file up by this name.
                cacheName = "media." + getKey();

                // The test flag forces a download even when the cached file exists.
                if (getMedia() != null && !forceLoadHandler()) {
                    if (AppContext.logger().isTrace(this))
                        AppContext.logger().trace(this, "media exists, using local for " + getKey());
                    setUpdateHandler(new NotifyUpdateHandler<Model>(model, cacheName));
                } else {
                    IUpdateHandler<Model> handler = HttpBinaryUpdateHandler.createSharedHandler(model,
                            AppContext.getInstance().getCreativeUrl(getKey()), cacheName);
                    setUpdateHandler(handler);
                }
            }
        }
    }

    @Override
    public void preload(int viewId) {
        if (!isInitialized()) {
            super.preload(viewId);
            init(viewId);
            super.runUpdate(); // no check for loadCompleted
        }
    }

    protected boolean forceLoadHandler() {
        return AppContext.TEST_FORCE_CACHED_RELOAD;
    }

    @Override
    public void runUpdate() {
        // Once the handler reports the load complete, further update requests are dropped.
        if (!isLoadComplete())
            super.runUpdate();
    }

    @Override
    public void activateUpdate() {
        if (!isLoadComplete())
            super.activateUpdate();
    }

    @Override
    public File getMedia() {
        return AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
    }

    protected void performUpdate() {

    }

    @Override
    public String getDisplayName() {
        return FilenameUtils.getExtension(getKey()) + " (" + super.getDisplayName() + ")";
    }

    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        downloadStatusSnapshot.add(cacheName, getUpdateHandler());
    }
}
