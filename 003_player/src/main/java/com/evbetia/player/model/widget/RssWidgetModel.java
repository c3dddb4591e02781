/*
 * Rolling-text widget fed from an RSS URL. On first init it installs an HTTP update handler that
 * caches the download under a name derived from the URL and reloads at the configured interval. On
 * each successful load the handler calls updateRss. updateRss parses the cached file under a read
 * lock into entries formatted by rssFormat. It replaces the entries and dispatches a content
 * update only when they differ from the current ones.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.model.widget.rss.RssDateParser;
import com.evbetia.player.model.widget.rss.RssFeed;
import com.evbetia.player.model.widget.rss.RssItem;
import com.evbetia.player.model.widget.rss.RssReader;
import com.evbetia.player.util.CollectionsUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.xml.sax.SAXException;

public class RssWidgetModel extends RollingTextWidgetModel<RssWidgetModel> {

    @Expose
    private RssFormatData rssFormat = new RssFormatData();

    String cacheName = null;

    @Expose
    private List<TextEntryData> textEntries = CollectionsUtil.newArrayList();

    RssDateParser dateParser = new RssDateParser();

    public synchronized List<TextEntryData> getEntries() {
        return textEntries;
    }

    /**
     * Equality is List.equals over TextEntryData. prepareContent runs only when the new list
     * differs, and the result tells the caller whether to dispatch an update.
     */
    private boolean setEntries(List<TextEntryData> entries) {
        if (!ObjectUtils.equals(getEntries(), entries)) {
            textEntries = entries;
            prepareContent(entries);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void init(int order) {
        super.init(order);
        // The handler is built only when none is set, so a later init keeps the existing handler
        // and its cache name.
        if (getUpdateHandler() == null) {
            cacheName = "rss." + HttpBinaryUpdateHandler.createCacheName(getUrl());
            HttpBinaryUpdateHandler<RssWidgetModel> rssHandler = new HttpBinaryUpdateHandler<>(this, getUrl(), cacheName, true);
            setUpdateHandler(rssHandler);
            setUpdateInterval(getReloadIntervalMs());
            rssHandler.setRetryDownloadsEnabled(false);
            rssHandler.setOnLoadSuccessHandler(new RssUpdatehandler());
        }
    }

    private int getReloadIntervalMs() {
        // For example, 5 minutes gives 5 * 60 * 1000 = 300000 ms.
        return rssFormat.reloadInterval * 60 * 1000; // rssFormat.reloadInterval is in minutes
    }

    private String getUrl() {
        return rssFormat.url;
    }

    /**
     * Static, so it reaches the model through the handler. Data served from cache after a failed
     * download is parsed the same way as fresh data.
     */
    public static class RssUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<RssWidgetModel> {

        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<RssWidgetModel> handler, boolean dataFromCacheAfterFailure) throws UpdateException {
            handler.getModel().updateRss();
        }
    }

    private void updateRss() {
        List<TextEntryData> entries = loadRss();
        // A null result means parsing failed and has already been logged and dispatched; the
        // current entries stay shown.
        if (entries == null)
            return;
        boolean changed = setEntries(entries);
        if (changed) {
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);

        } else {
            if (isLogDebug())
                logDebug("rss '" + getUrl() + "' not changed");
        }
    }

    private List<TextEntryData> loadRss() {
        // The read lock is taken before the cached file is fetched and released in finally, so it
        // is released even when parsing throws.
        AppContext.getInstance().getCacheManager().lockRead(cacheName);
        try {
            return parseRss(AppContext.getInstance().getCacheManager().getCachedFile(cacheName));

        } catch (Throwable ex) {
            logError("error parsing rss", ex);
            dispatchFailure("error parsing rss", ex);

        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
        return null;
    }

    private List<TextEntryData> parseRss(File cacheFile) throws SAXException, IOException {
        List<TextEntryData> entries = new ArrayList<>();
        InputStream rssData = new BufferedInputStream(new FileInputStream(cacheFile));
        try {
            logDebug("parsing rss from " + rssFormat.url);
            // A positive count is capped at 20, and zero or a negative count means 10. For
            // example, 50 gives 20, 7 gives 7 and 0 gives 10.
            int limit = rssFormat.maxEntryCount > 0 ? Math.min(rssFormat.maxEntryCount, 20) : 10;
            RssFeed feed = RssReader.read(rssData, limit, dateParser);
            List<RssItem> items = feed.getRssItems();
            // The feed can hold fewer items than the limit, so the loop bound is the smaller of
            // the two.
            limit = Math.min(feed.getRssItems().size(), limit);

            for (int i = 0; i < limit; i++) {
                RssItem entry = items.get(i);
                TextEntryData tadaEntry = new TextEntryData();
                tadaEntry.id = entry.getId();
                tadaEntry.date = entry.getPubDate();
                tadaEntry.title = rssFormat.formatRssTitle(entry);
                tadaEntry.text = rssFormat.formatRssText(entry);
                entries.add(tadaEntry);
            }
            if (isLogDebug())
                logDebug("done parsing rss from " + rssFormat.url);

        } finally {
            // The stream is closed in finally, on both success and parse failure.
            rssData.close();
        }
        return entries;
    }
}
