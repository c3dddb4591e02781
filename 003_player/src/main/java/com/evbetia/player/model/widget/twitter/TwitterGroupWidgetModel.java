/*
 * Shows Twitter search results, or the user timeline when query is empty, as a group of social
 * media widgets. init builds a TwitterApi request from the query and token and derives its URL. It
 * then installs an HttpBinaryUpdateHandler that downloads that URL into a cache file and signs
 * each connection with an OAuth Authorization header. A successful load goes through
 * TwitterUpdatehandler into updateTwitter, which re-parses the cache file only when its
 * modification time changed and passes at most 20 entries to updateMediaWidgets. Failed loads go
 * to onTwitterLoadError, which can lengthen the update interval until the next fresh success
 * restores it.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.OAuthParamBuilder;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.IHttpConnInitializer;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.base.SocialMediaGroupWidgetModel;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class TwitterGroupWidgetModel
        extends SocialMediaGroupWidgetModel<TwitterGroupWidgetModel> {

    /**
     * Serialized with Gson; its token is read by request.initToken in init and again by
     * initTwitterConnection for every request.
     */
    @Expose
    protected TwitterTokenData tokenData;

    /**
     * Search text; null or empty switches init to the user timeline request.
     */
    @Expose
    protected String query;

    TwitterApi twitterApi = new TwitterApi();
    String cacheName;

    /**
     * Set when onTwitterLoadError lengthens the update interval and cleared by updateTwitter after
     * a fresh load; volatile, so a write is seen by any thread that later reads it.
     */
    volatile boolean isUpdateThrottled = false;
    volatile long throttleTime = 0;

    /**
     * Configured by init through search or getUserTimeline, then reused by parseTwitter to parse
     * the cached response.
     */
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
        // Repeated calls do nothing once the base class reports the model initialized.
        if (isInitialized()) {
            return;
        }

        boolean enabled = appContext.getEnvConf().getBool("twitter.enabled", true);
        if (!enabled) {
            setErrorText("Twitter is not supported in this version, please upgrade player");
            return;
        }

        // url must be set before getCachePrefix runs, because the prefix embeds it. Any failure
        // here sets an error and returns before super.init, so no update handler is installed.
        try {
            if(!StringUtils.isEmpty(query)) {
                twitterApi.search(query, getMaxEntries(), request);
            } else {
                twitterApi.getUserTimeline(getMaxEntries(), request);
            }
            request.initToken(tokenData);
            url = request.getUrl();
        } catch (Exception ex) {
            setErrorText("Auhtorization failed");
            return;
        }

        super.init(order);

        // The valkeys array is passed only when debug logging is enabled for this model; otherwise
        // the builder gets null.
        this.oauthBuilder = new OAuthParamBuilder(appContext, new int[]{
                0,
                0,
                0,
                0,
                0,
        }, appContext.getLogger().isDebug(this) ? valkeys : null);

        String cachePrefix = getCachePrefix();
        // For widget id 7 this is "twitter/7." plus createCacheName(url) plus "/twitter.json".
        cacheName = cachePrefix + "twitter.json";

        HttpBinaryUpdateHandler<TwitterGroupWidgetModel> twitterHandler =
                new HttpBinaryUpdateHandler<TwitterGroupWidgetModel>(this, url, cacheName, true) {
                    @Override
                    protected boolean onLoadError(Exception ex) {
                        // Runs the throttle logic and reports false back to the handler.
                        onTwitterLoadError(ex);
                        return false;
                    }
                };
        setUpdateHandler(twitterHandler);
        // The normal interval, which updateTwitter restores after a throttle ends.
        setUpdateInterval(getReloadIntervalMs());
        twitterHandler.setOnLoadSuccessHandler(new TwitterUpdatehandler());
        twitterHandler.setRetryDownloadsEnabled(false);
        // Each HTTP connection gets its Authorization header from initTwitterConnection before the
        // request is sent.
        twitterHandler.setConnInitializer(new IHttpConnInitializer() {
            @Override
            public void initConnection(HttpURLConnection conn) throws IOException {
                initTwitterConnection(conn);
            }
        });
    }

    final int RATE_THROTTLE_DELAY = 2 * 60 * 1000; //2 mins

    /**
     * Set in init after super.init; initTwitterConnection uses it on every request.
     */
    OAuthParamBuilder oauthBuilder;


    /**
     * Only an HttpResultException, either thrown directly or as the immediate cause, can change
     * the interval, and only for a non-200 status with a positive reload interval. "rate" in the
     * error data or message, in any case, selects 2 minutes, any other error 1 hour. For example, a
     * 1-minute reload and a rate error give 120000 ms.
     */
    private void onTwitterLoadError(Exception ex) {
        if (ex instanceof HttpResultException ||
                ex.getCause() instanceof HttpResultException) {
            // initTwitterConnection wraps its 403 HttpResultException in an IOException, so this
            // unwrapping lets an authorization failure reach the throttle logic.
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
                // Only lengthens the interval. With a 3-hour reload even a non-rate error changes
                // nothing, while a 30-minute reload and a non-rate error restart the interval at
                // 3600000 ms.
                if (getReloadIntervalMs() < throttleDelay) {
                    getUpdateHandler().restartUpdateInterval(throttleDelay);
                    isUpdateThrottled = true;
                    throttleTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Signs the exact URL of the connection with the stored token. A failure while building the
     * header becomes an IOException around a 403 whose message and empty error data contain no
     * "rate", so onTwitterLoadError picks the 1-hour delay for it.
     */
    private void initTwitterConnection(HttpURLConnection conn) throws IOException {
        String authHeader;
        try {
            authHeader = oauthBuilder.buildOAuthHeader(
                    conn.getURL().toString(), tokenData.getToken());
        } catch (Exception ex) {
            throw new IOException(new HttpResultException(403, "authorization error", ""));
        }
        conn.addRequestProperty("Authorization", authHeader);
    }

    /**
     * Static, so it keeps no model reference and reaches the model through
     * binaryHandler.getModel().
     */
    public static class TwitterUpdatehandler
            implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TwitterGroupWidgetModel> {

        @Override
        public void onLoadSuccess(
                HttpBinaryUpdateHandler<TwitterGroupWidgetModel> binaryHandler,
                boolean isFromCacheAfterFail)
                throws UpdateException {
            binaryHandler.getModel().updateTwitter(isFromCacheAfterFail);
        }
    }

    private String getUrl() {
        return url;
    }


    private void updateTwitter(boolean isFromCacheAfterFail) {

        // A load not flagged isFromCacheAfterFail ends any throttle by restarting the normal
        // interval; a cache fallback after a failure keeps the longer one.
        if (isUpdateThrottled && !isFromCacheAfterFail) {
            getUpdateHandler().restartUpdateInterval(getReloadIntervalMs());
            isUpdateThrottled = false;
            throttleTime = 0;
        }

        // null means the cache file was unchanged or failed to parse, and it is passed to
        // updateMediaWidgets as is.
        List<ISocialData> items = loadTwitter();

        updateMediaWidgets(items);
    }

    /**
     * Starts at -1, so the first loadTwitter call sees a change for any real file timestamp.
     */
    long contentLastModified = -1;

    private List<ISocialData> loadTwitter() {

        // The read lock covers getCachedFile and the whole parse, and finally releases it even
        // when parsing throws.
        AppContext.getInstance().getCacheManager().lockRead(cacheName);
        try {
            File twitterCache = AppContext.getInstance().getCacheManager().getCachedFile(cacheName);

            // The new time is stored before parsing, so a file that fails to parse is not parsed
            // again until it is rewritten.
            boolean changed = twitterCache.lastModified() != contentLastModified;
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

    private List<ISocialData> parseTwitter(File file)
            throws SAXException, IOException {
        int maxEntryCount = getMaxEntries();

        logDebug("parsing twitter from " + getUrl());

        List<TwitterEntry> tweets = request.parseResult(file, maxEntryCount);

        // The cap is 20 when a limit is set and 10 when it is not. For a limit of 50 and 35 parsed
        // tweets, this gives min(50, 20) = 20 and then min(35, 20) = 20. For a limit of 0 and 4
        // tweets, it gives 10 and then 4.
        int itemCount = (maxEntryCount > 0)
                ? Math.min(maxEntryCount, 20)
                : 10;

        itemCount = Math.min(tweets.size(), itemCount);

        List<ISocialData> entries = new ArrayList<ISocialData>(itemCount);

        for (int i = 0; i < itemCount; i++) {
            TwitterEntry item = tweets.get(i);
            entries.add(item);
        }
        logDebug("done parsing twitter from " + getUrl());

        return entries;
    }


    @Override
    protected String getLabelPrefix() {
        return "Twitter";
    }

    private String _genCachePrefix;

    @Override
    protected String getCachePrefix() {
        // Computed once and cached; init sets url before the first call, so the prefix includes
        // the request URL.
        if (_genCachePrefix == null) {
            StringBuilder name = new StringBuilder();
            name.append("twitter/");
            name.append(getWidgetId());
            name.append(".");
            name.append(HttpBinaryUpdateHandler.createCacheName(url));
            name.append("/");
            _genCachePrefix = name.toString();
        }
        return _genCachePrefix;
    }

}
