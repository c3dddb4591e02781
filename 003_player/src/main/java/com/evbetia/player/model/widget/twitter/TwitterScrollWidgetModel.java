/*
 * Shows Twitter search results, or the user timeline when twitterData.query is empty, as rolling
 * text entries. init builds the request and its URL from twitterData and installs an
 * HttpBinaryUpdateHandler. That handler caches the response under a name derived from the URL and
 * signs each connection with an OAuth header. Successful loads reach updateTwitter through
 * TwitterUpdatehandler; it re-parses the cache only when the file timestamp changed, turns tweets
 * into formatted TextEntryData, and dispatches a content update only when the list differs. Load
 * errors can lengthen the update interval, and the next fresh success restores the normal one.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.OAuthParamBuilder;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.IHttpConnInitializer;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.util.CollectionsUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class TwitterScrollWidgetModel
        extends RollingTextWidgetModel<TwitterScrollWidgetModel> {

    /**
     * Serialized settings; query, maxEntryCount, reloadInterval, the token and the title and text
     * formatters are all read from here.
     */
    @Expose
    private TwitterData twitterData = new TwitterData();

    TwitterApi twitterApi = new TwitterApi();
    String cacheName = null;

    volatile boolean isUpdateThrottled = false;
    volatile long throttleTime = 0;

    /**
     * Current rolling entries, serialized with Gson and replaced only through setEntries.
     */
    @Expose
    private List<TextEntryData> textEntries = CollectionsUtil.newArrayList();

    @Override
    protected TextFormatData.IContentFormatter getEntryTextFormatter() {
        return twitterData.messageFormat;
    }

    public synchronized List<TextEntryData> getEntries() {
        return textEntries;
    }

    private boolean setEntries(List<TextEntryData> twitterEntries) {
        // Uses ObjectUtils.equals, so an equal list leaves the old entries in place and skips
        // prepareContent. The returned flag decides in updateTwitter whether a content update is
        // dispatched.
        if (!ObjectUtils.equals(getEntries(), twitterEntries)) {
            textEntries = twitterEntries;
            prepareContent(twitterEntries);
            return true;
        }
        return false;
    }

    TwitterApi.TwitterRequest request = new TwitterApi.TwitterRequest();
    String url;

    String[] valkeys = new String[]{
            "VALIDATION_KEY_PLACEHOLDER_1",
            "VALIDATION_KEY_PLACEHOLDER_2",
            "VALIDATION_KEY_PLACEHOLDER_3",
            "VALIDATION_KEY_PLACEHOLDER_4",
            "VALIDATION_KEY_PLACEHOLDER_5",
    };

    @Override
    public void init(int order) {
        // super.init runs first; an update handler that is already present means this model was
        // set up earlier, so the rest is skipped.
        super.init(order);
        if (getUpdateHandler() != null) {
            return;
        }

        boolean enabled = appContext.getEnvConf().getBool("twitter.enabled", true);
        if (!enabled) {
            setErrorText("Twitter is not supported in this version, please upgrade player");
            return;
        }

        // Exceptions from building the request or its token propagate out of init, because no
        // update handler has been installed yet.
        if(!StringUtils.isEmpty(twitterData.query)) {
            twitterApi.search(twitterData.query, twitterData.maxEntryCount, request);
        } else {
            twitterApi.getUserTimeline(twitterData.maxEntryCount, request);
        }

        request.initToken(twitterData.getTokenData());

        url = request.getUrl();

        this.oauthBuilder = new OAuthParamBuilder(appContext, new int[]{
                0,
                0,
                0,
                0,
                0,
        }, appContext.getLogger().isDebug(this) ? valkeys : null);

        // Depends only on url, so widgets whose requests produce the same URL map to the same
        // cache name.
        cacheName = "twitter." + HttpBinaryUpdateHandler.createCacheName(url);

        HttpBinaryUpdateHandler<TwitterScrollWidgetModel> twitterHandler =
                new HttpBinaryUpdateHandler<TwitterScrollWidgetModel>(this, url, cacheName, true) {
                    @Override
                    protected boolean onLoadError(Exception ex) {
                        // Runs the throttle logic and reports false back to the handler.
                        onTwitterLoadError(ex);
                        return false;
                    }
                };
        setUpdateHandler(twitterHandler);
        // Normal interval from twitterData.reloadInterval, restored by updateTwitter after a
        // throttle.
        setUpdateInterval(getReloadIntervalMs());
        twitterHandler.setOnLoadSuccessHandler(new TwitterUpdatehandler());
        twitterHandler.setRetryDownloadsEnabled(false);
        // Each HTTP connection is signed by initTwitterConnection before the request is sent.
        twitterHandler.setConnInitializer(new IHttpConnInitializer() {
            @Override
            public void initConnection(HttpURLConnection conn) throws IOException {
                initTwitterConnection(conn);
            }
        });
    }

    final int RATE_THROTTLE_DELAY = 2 * 60 * 1000; //2 mins

    OAuthParamBuilder oauthBuilder;


    /**
     * Only an HttpResultException, direct or as the immediate cause, with a non-200 status and a
     * positive reload interval is handled. "rate" in the error data or message picks 2 minutes,
     * anything else 1 hour. For example, a 10-minute reload and a 429 with the message "Rate limit
     * exceeded" match "rate" after lowercasing, so the interval restarts at 120000 ms.
     */
    private void onTwitterLoadError(Exception ex) {
        if (ex instanceof HttpResultException ||
                ex.getCause() instanceof HttpResultException) {
            // The 403 built by initTwitterConnection arrives wrapped in an IOException, so it is
            // unwrapped here.
            if (ex.getCause() instanceof HttpResultException) {
                ex = (Exception) ex.getCause();
            }
            HttpResultException resultError = (HttpResultException) ex;

            if (resultError.getHttpStatus() != 200 &&
                    getReloadIntervalMs() > 0) {

                int throttleDelay = 60 * 60 * 1000; //1 hour
                if (resultError.getErrorData().toLowerCase(Locale.US).contains("rate") ||
                        (resultError.getMessage() != null
                                && resultError.getMessage().toLowerCase(Locale.US).contains("rate"))) {
                    throttleDelay = RATE_THROTTLE_DELAY;
                    if (getReloadIntervalMs() < RATE_THROTTLE_DELAY) {
                        logDebug("twitter response rate limit, throttling frequency to " +
                                throttleDelay + " (" + resultError.getErrorData() + ")");
                    }
                } else {
                    if (getReloadIntervalMs() < throttleDelay) {
                        logDebug("twitter response error, throttling frequency to to 1 hour" +
                                " (" + resultError.getErrorData() + ")");
                    }
                }
                // Never shortens the interval: a reload at or above the chosen delay is kept, and
                // only a real change marks the model throttled.
                if (getReloadIntervalMs() < throttleDelay) {
                    getUpdateHandler().restartUpdateInterval(throttleDelay);
                    isUpdateThrottled = true;
                    throttleTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Signs the connection URL with the token from twitterData. Any failure becomes an IOException
     * around a 403 whose message and error data contain no "rate", which leads to the 1-hour
     * delay.
     */
    private void initTwitterConnection(HttpURLConnection conn) throws IOException {
        String authHeader;
        try {
            authHeader = oauthBuilder.buildOAuthHeader(
                    conn.getURL().toString(), twitterData.getTokenData().getToken());
        } catch (Exception ex) {
            throw new IOException(new HttpResultException(403, "authorization error", ""));
        }
        conn.addRequestProperty("Authorization", authHeader);
    }

    /**
     * Static; the model is reached through binaryHandler.getModel().
     */
    public static class TwitterUpdatehandler
            implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TwitterScrollWidgetModel> {

        @Override
        public void onLoadSuccess(
                HttpBinaryUpdateHandler<TwitterScrollWidgetModel> binaryHandler,
                boolean isFromCacheAfterFail)
                throws UpdateException {
            binaryHandler.getModel().updateTwitter(isFromCacheAfterFail);
        }
    }

    private int getReloadIntervalMs() {
        // Minutes to milliseconds: a reloadInterval of 5 gives 300000. Zero or less turns off
        // throttling in onTwitterLoadError.
        return twitterData.reloadInterval * 60 * 1000;
    }

    private String getUrl() {
        return url;
    }


    private void updateTwitter(boolean isFromCacheAfterFail) {

        // Only a load not flagged isFromCacheAfterFail restores the normal interval; a cache
        // fallback keeps the throttled one.
        if (isUpdateThrottled && !isFromCacheAfterFail) {
            getUpdateHandler().restartUpdateInterval(getReloadIntervalMs());
            isUpdateThrottled = false;
            throttleTime = 0;
        }

        List<TextEntryData> entries = loadTwitter();

        // A null result, meaning unchanged or unparsable, and an equal list both end up in the
        // "not changed" log instead of an update.
        if (entries != null && setEntries(entries)) {
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        } else {
            if (isLogDebug()) {
                logDebug("twitter '" + getUrl() + "' not changed");
            }
        }
    }

    /**
     * -1, so the first load sees a change for any real file timestamp.
     */
    long contentLastModified = -1;

    private List<TextEntryData> loadTwitter() {

        // The read lock spans the file lookup and the parse and is always released in finally.
        AppContext.getInstance().getCacheManager().lockRead(cacheName);
        try {
            File twitterCache = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);

            boolean changed = twitterCache.lastModified() != contentLastModified;
            // Stored before parsing, so a file that fails to parse is not retried until its
            // timestamp changes again.
            contentLastModified = twitterCache.lastModified();

            if (changed) {
                return parseTwitter(twitterCache);
            } else {
                return null;
            }
        } catch (Throwable ex) {
            logError("error parsing twitter", ex);
            dispatchFailure("error parsing twitter", ex);
            return null;
        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
    }

    private List<TextEntryData> parseTwitter(File file)
            throws SAXException, IOException {

        logDebug("parsing twitter from " + getUrl());

        List<TwitterEntry> tweets = request.parseResult(file, twitterData.maxEntryCount);

        // With a maxEntryCount of 30 and 12 parsed tweets, the cap is min(30, 20) = 20 and then
        // min(12, 20) = 12. With 0 or less, the cap is 10.
        int itemCount = (twitterData.maxEntryCount > 0)
                ? Math.min(twitterData.maxEntryCount, 20)
                : 10;

        itemCount = Math.min(tweets.size(), itemCount);

        List<TextEntryData> entries = new ArrayList<TextEntryData>(itemCount);

        for (int i = 0; i < itemCount; i++) {
            TwitterEntry item = tweets.get(i);

            TextEntryData entry = new TextEntryData();
            entry.id = item.getId();
            // Date(long) reads the value as milliseconds since the epoch.
            entry.date = new Date(item.getDate());
            // Title and text are both produced by twitterData formatters from the same tweet.
            entry.title = twitterData.formatTwitteTitle(item);
            entry.text = twitterData.formatTwitterText(item);
            entry.id = item.getId();

            entries.add(entry);
        }

        logDebug("done parsing twitter from " + getUrl());

        return entries;
    }


}
