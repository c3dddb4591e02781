/*
 * Describes a widget backed by one downloaded media file that is found by its mediaKey. On first
 * init it sets a cache name from the key and picks an update handler. A file already in the cache
 * gets a notify handler, and otherwise a shared HTTP download handler is created from the creative
 * address for the key. Once the load completes, update runs and activation are skipped.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.IMediaElement;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public abstract class MediaWidgetModel<Model extends MediaWidgetModel<Model>> extends WidgetModel<Model> implements IMediaElement, IMediaFile
{
    @Expose public String mediaKey;
    @Expose public String mediaType;

    @Expose public int dataSize;

    @Expose public String horizontalAlign;

    @Expose public String verticalAlign;

    /**
     * Set during init as "media." plus the key. getMedia looks the file up by this name.
     */
    String cacheName;

    @Override
    public String getKey()
    {
        return mediaKey;
    }

    @Override
    public void init(int order)
    {
        if (!isInitialized())
        {
            super.init(order);
            // Only the first init with no handler builds one. cacheName has to be set before
            // initUpdateHandler, because both branches use it.
            if (getUpdateHandler() == null)
            {
                cacheName = "media." + getKey();
                initUpdateHandler();
            }
        }
    }


    protected void initUpdateHandler()
    {
        Model model = (Model) this;

        // A file already present in the cache avoids a new download handler, unless a subclass
        // forces one through forceLoadHandler.
        if (getMedia() != null && !forceLoadHandler())
            setUpdateHandler(new NotifyUpdateHandler<Model>(model, cacheName));
        else
        {
            IUpdateHandler<Model> handler = HttpBinaryUpdateHandler.<Model>createSharedHandler(model, AppContext.getInstance().getCreativeUrl(getKey()), cacheName);

            setUpdateHandler(handler);
        }
    }

    /**
     * Hook for subclasses. Returning true always selects the HTTP download handler, even when a
     * cached file exists.
     */
    protected boolean forceLoadHandler()
    {
        return false;
    }

    @Override
    public void runUpdate()
    {
        // Does nothing more once the media has loaded.
        if (!isLoadComplete())
            super.runUpdate();
    }

    @Override
    public void activateUpdate()
    {
        if (!isLoadComplete())
            super.activateUpdate();
    }

    @Override
    public File getMedia()
    {
        return AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
    }

    @Override
    public int getDataSize()
    {
        return dataSize;
    }

    protected void performUpdate()
    {
    }

    @Override
    public String getDisplayName()
    {
        // The file extension of the key, for example "mp4" for "clip.mp4", or an empty string when
        // the key has none.
        return FilenameUtils.getExtension(getKey());
    }

    public String getHorizontalAlign()
    {
        return horizontalAlign;
    }

    public String getVerticalAlign()
    {
        return verticalAlign;
    }
}
