/*
 * Downloads plain text for a model over HTTP, keeps a copy in the cache manager and hands changed
 * text to the subclass's onLoadSuccess. performUpdate chooses between cache and network according
 * to the offline settings, and falls back to cached text when a download fails. loadData has the
 * loader write the response into the cache and then reads it back as a string. onDownloadSuccess
 * compares each result with lastContent, so unchanged text is not dispatched again.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.Strings;

import java.io.IOException;

import org.apache.commons.lang.ObjectUtils;

/**
 * Implements update over HTTP with plain text data
 * @param <Model> data model
 */
public abstract class HttpUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase<Model> {
	private final String     url;
	private String           lastContent;
	IHttpConnInitializer     connInitializer;
	
	public HttpUpdateHandler(Model model, String url, String cacheName) {
		super(model, cacheName);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getDataUrl() {
		return url;
	}

	@Override
	protected String getItemInfo() {
		return url;
	}

	/**
	 * Returns at once if another update on this handler holds isInUpdate. The early returns inside
	 * the try still run the finally block, so the flag is reset on every path.
	 */
	@Override
	protected void performUpdate() {
		IAppContext appContext;
		if (!isInUpdate.compareAndSet(false, true)) {
			if (isLogDebug())
				logDebug("performUpdate  - an update is already running, skip");
			return;
		}
		try {
			appContext = getAppContext();
			boolean useCacheIfAvailable = AppContext.getInstance().isOfflineIfCacheAvailable(); 
			if (useCacheIfAvailable && isLogDebug()) {
				logDebug("using offline cache mode if available (" + url + ")");
			}			
			// In either mode, non-null cached text is used without any download. If the cache is
			// empty, working offline ends in a failure, while the cache-preferred mode falls
			// through to a download.
			if (appContext.getSharedStore().isWorkingOffline() || useCacheIfAvailable) {
				//check cache if working offline
				String cachedResponse = AppContext.getInstance().getCacheManager().getCachedString(getCacheName());
				if (cachedResponse!=null) {
					onDownloadSuccess(cachedResponse);
					return;
				} else if (appContext.getSharedStore().isWorkingOffline()) {
					dispatchFailure("Offline mode is on, but no data downloaded to cache yet for ", new Exception(getUrl()));
					if (isLogDebug())
						logDebug("offline mode, content not found in cache ");
					return;
				}
			} 

			if (isLogDebug())
				logDebug("performUpdate starting");	
			try {
				String loaded = loadData();
				onDownloadSuccess(loaded);				
			} catch (Exception ex) {
				// On a failed download, cached text from an earlier success is delivered as data
				// and a warning follows, so the model still loads; with no cached text the failure
				// is dispatched.
				String errorSource = getModel().getDisplayName() + " " + getUrl();
				//test cache
				String cachedResponse = AppContext.getInstance().getCacheManager().getCachedString(getCacheName());
				if (cachedResponse!=null) {
					if (isLogDebug())
						logDebug("performUpdate error, using cache data for " + errorSource + " "+ex);
					onDownloadSuccess(cachedResponse);
					dispatchWarning("error downloading content, using cache for " + errorSource, ex);
				} else {
					if (isLogDebug())
						logDebug("performUpdate error and no cache data for " + errorSource + " "+ex);
					dispatchFailure("Error downloading content and no cached data found for " + errorSource, ex);
				}
			}
		} catch (Exception ex) {
			dispatchFailure("Unexpected error while updating content", ex);
			return;
		} finally {
			isInUpdate.set(false);
		}
	}
	
	protected void resetLastContent() {
		lastContent = null;		
	}
	
	/**
	 * One loader instance is reused for every loadData call of this handler.
	 */
	HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader(); 
	/**
	 * Loads data with HttpUpdateHandlerLoader and reads it back from cache
	 * @return
	 * @throws Exception
	 */
	protected String loadData() throws Exception {
		// The loader stores the response under getCacheName(), so the result is read back from the
		// cache, and null or empty text counts as an error. If a subclass's onLoadError returns
		// true, the previous lastContent is returned instead, which is null before the first
		// success.
		String result;
		try {
			loader.loadData(this, getDataUrl(), getCacheName(), connInitializer);
			result = getCacheManager().getCachedString(getCacheName());		
			if (result == null || result.length()==0)
				throw new IOException("empty content received");
		} catch (Exception ex) {
			if (!onLoadError(ex)) {
				throw ex;
			} else {
				result = lastContent;
			}
		}
		return result;
	}
	
	/**
	 * Called on http content request error, prior to generic error handling
	 * Implement to provide custom error handling / reporting.
	 * Return true, if loading error was handled 
	 * @param error error
	 * @return true if handled
	 */	
	protected boolean onLoadError(Exception error) {
		return false;
	}
	
	protected void setLastContent(String content) {
		lastContent = content;
	}
	
	/**
	 * Returns true only when the response differs from lastContent, and ObjectUtils.equals treats
	 * two nulls as equal. lastContent is set before onLoadSuccess runs, so a subclass that throws
	 * is not called again for the same text unless resetLastContent is used.
	 */
	protected boolean onDownloadSuccess(String response) {
		setErrorText(null);
		//skip load if no content changes
		if (!ObjectUtils.equals(lastContent, response)) {
			if (isLogDebug()) {
				logDebug("performUpdate.onSuccess " + response.length() + " characters ");
				if (AppContext.logger().isViewTraceEnabled())
					logTrace("performUpdate.onSuccess response: " + response);
			}
			setLoadComplete(true);
			lastContent = response;
			setErrorText(null);
			try {
			    onLoadSuccess(response);
			} catch (Exception ex) {
				dispatchFailure("Error updating content", ex);
			}				
			return true;
		} else {
			if (isLogDebug())
				logDebug("performUpdate.onSuccess - content not changed since previous update");
			return false;
		}
	}	
	
	/**
	 * Subclasses apply the text to the model here; an UpdateException thrown from here is caught
	 * by onDownloadSuccess and dispatched as a failure.
	 */
	protected abstract void onLoadSuccess(String response) throws UpdateException;

	/**
	 * Without an explicit cache name, one is derived from the URL bytes through Strings.base64,
	 * with '/', '+' and '=' replaced by '_', '!' and '~' so that the name contains none of those
	 * characters.
	 */
	@Override
	public String getCacheName() {
		String cacheName = super.getCacheName();
		if (cacheName==null) {
			//generate cache name
			cacheName = Strings.base64(url.getBytes());
	        cacheName = cacheName.replace('/', '_');
	        cacheName = cacheName.replace('+', '!');        
	        cacheName = cacheName.replace('=', '~');
		}
		return cacheName;
	}
	
	/**
	 * The result of isCached is discarded; the call is made only to touch this handler's cache
	 * entry.
	 */
	@Override
	public void markAccessed() {
		getCacheManager().isCached(getCacheName());
	}

	public IHttpConnInitializer getConnInitializer() {
		return connInitializer;
	}

	public void setConnInitializer(IHttpConnInitializer connInitializer) {
		this.connInitializer = connInitializer;
	}
	
}
