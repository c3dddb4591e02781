package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class HttpBinaryUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase<Model> {
	private final String url;
	private  boolean forceCacheReload = false;
	long         lastUpdateTime   = 0;
	long         lastLoadTime    = 0;
	
	Set<String> additionalCacheEntries = new HashSet<String>();

	IHttpConnInitializer connInitializer;
	IOnLoadSuccessHandler<Model> onLoadSuccessHandler = null;
	
	/**
	 * Constructor
	 * @param model model
	 * @param url download url
	 * @param cacheKey cache item name  
	 * @param forceCacheReload if true, will try to reload even if item was already cached
	 */
	public HttpBinaryUpdateHandler(Model model, String url, String cacheKey, boolean forceCacheReload) {
		super(model, cacheKey);
		this.url = url;
		// The test flag forces reloading for every handler.
		this.forceCacheReload = forceCacheReload || AppContext.TEST_FORCE_CACHED_RELOAD;
	}
	
	public String getUrl() {
		return url;
	}

	@Override
	protected String getItemInfo() {
		return url;
	}

	private boolean loadFromCache() {
		IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();		
		return  cacheManager.isCached(getCacheName());	
	}
	
	/**
	 * Sync. Run loading on current thread
	 */
	public void load() {
		performUpdate();
	}
	
	@Override
	protected void performUpdate() {
		// Concurrent calls return at once instead of waiting for the running update.
		if (!isInUpdate.compareAndSet(false, true)) {
			if (isLogDebug())
				logDebug("performUpdate  - an update is already running, skip");
			return;
		}
		try {
			if (isLogDebug())
				logDebug("performUpdate starting on " + url);
			if (isLoadComplete && lastLoadTime!=0) {
				// Skip while more than a second of the update interval is left since the last
				// attempt. With a 60000 ms interval and 30000 ms elapsed, 60000 - 30000 = 30000 >
				// 1000, so the call returns. This only applies once a load has completed.
				if (getUpdateInterval() - System.currentTimeMillis() + lastLoadTime>1000) {
					logDebug("performUpdate delta "+(System.currentTimeMillis()-lastLoadTime)+ " ms" +
							" is in reload interval " + getUpdateInterval() + ", skip " + url);
					isInUpdate.set(false);					
					return;
				}
			}
			// Stamped when the attempt starts, not when it succeeds, so a failed reload still
			// waits out the interval before the next try.
			lastLoadTime = System.currentTimeMillis();
			//use cached content unless a reload is forced while online
			boolean isWorkingOffline = AppContext.getInstance().getSharedStore().isWorkingOffline();
			boolean useCacheIfAvailable = AppContext.getInstance().isOfflineIfCacheAvailable();
			if (useCacheIfAvailable && isLogDebug()) {
				logDebug("using offline cache mode if available (" + url + ")");
			}	
			setErrorText(null);
			// Cache is used unless a reload is forced while online with offline-if-cache mode off.
			// In that one case a download always happens, even if the item is cached.
			if ((!forceCacheReload || isWorkingOffline || useCacheIfAvailable) && loadFromCache()) {
				if (isLogDebug())
					logDebug("performUpdate  - available locally, no download needed");
			    onLoadSuccess(false);
			} else {
				try {
					if (!isWorkingOffline) {
						loadData();
						lastUpdateTime = System.currentTimeMillis();
						onLoadSuccess(false);
					} else {
						dispatchFailure("offline mode is on, but no data downloaded to cache yet for ", new Exception(getUrl()));
					}
				} catch (Exception ex) {
					// Cache is only rechecked when forcing a reload. Otherwise the cache was
					// already found empty before the download was tried.
					if (forceCacheReload && loadFromCache()) {
						dispatchWarning("error downloading content '" + url +"', using cache", ex);
						onLoadSuccess(true);
					} else {
						dispatchFailure("error downloading content '" + url +"' and no cached data found", ex);
					}
				}
			}
		} catch (Exception ex) {
			dispatchFailure("Unexpected error while updating binary content", ex);
			return;
		} finally {
			isInUpdate.set(false);
		}		
	}

	protected void loadData() throws Exception {		
		try {
			new HttpUpdateHandlerLoader().loadData(this, getUrl(), getCacheName(), connInitializer);
		} catch (Exception ex) {
			// A subclass may swallow the error by returning true. The caller then proceeds as if
			// the download succeeded.
			if (!onLoadError(ex)) {
				throw ex;
			}
		}
	}
	
	protected boolean onLoadError(Exception error) {
		return false;
	}
	
	protected void preprocessMedia(String cacheName) {
		IAppContext appContext = AppContext.getInstance(); 
		IMediaProcessor mediaProcessor = appContext.getMediaPreprocessor();
		if (mediaProcessor!=null) {
			mediaProcessor.processMedia(appContext, cacheName, additionalCacheEntries);
		}
	}
	
	/**
	 * A custom success handler replaces the LOAD_COMPLETE dispatch. Errors from either are logged,
	 * not propagated, and the load is still marked complete.
	 */
	private void onLoadSuccess(boolean isFromCacheAfterFail) {
		setErrorText(null);
		//preprocess media files synchronously
		preprocessMedia(getCacheName());
		IOnLoadSuccessHandler<Model> handler = getOnLoadSuccesshandler();
		if (handler!=null) {
			try {
				handler.onLoadSuccess(this, isFromCacheAfterFail);
			} catch (Exception ex) {
				logError("error calling listener " + handler + " ", ex);
			}
		} else {
			try {
				//LOAD_COMPLETE
				dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
			} catch (Exception ex) {
				logError("error dispatching LOAD_COMPLETE", ex);
			}
		}		
		// Set last, so the interval check in performUpdate only starts applying after listeners
		// ran.
		setLoadComplete(true);
	}
	
	public static interface IOnLoadSuccessHandler<Model extends ModelElement<?>> {
		void onLoadSuccess(HttpBinaryUpdateHandler<Model> handler, boolean isFromCacheAfterFail) throws UpdateException;
	}

	public synchronized IOnLoadSuccessHandler<Model> getOnLoadSuccesshandler() {
		return onLoadSuccessHandler;
	}

	/**
	 * Set single handler to receive success load notifications 
	 * @param onLoadSuccessListener
	 */
	public synchronized void setOnLoadSuccessHandler(IOnLoadSuccessHandler<Model> onLoadSuccessListener) {
		this.onLoadSuccessHandler = onLoadSuccessListener;
	}	

	/**
	 * Hex of the SHA-1 digest, always 40 characters.
	 */
	public static String createCacheName(String data) {
		return new String(Hex.encodeHex(DigestUtils.sha(data)));
	}	
	
	/**
	 * Letters and digits are kept, and any other character becomes its unpadded hex code: '/'
	 * gives "2f", '.' gives "2e". Different inputs can yield the same name, for example "a/" and
	 * "a2f".
	 */
	public static String createShortASCIICacheName(String data) {
		StringBuilder sb = new StringBuilder();
		int len = data.length();
		for (int i=0; i<len; i++) {
			char ch = data.charAt(i);
			if (Character.isLetterOrDigit(ch)) {
				sb.append(ch);				
			} else {
				sb.append(Integer.toString(ch,16));
			}								
		}
		return sb.toString();
	}	
	
	//TODO: refactor to some registry per application scope
	
	private static WeakHashMap<HttpBinaryUpdateHandler,String> downloadUrlRef = new WeakHashMap<HttpBinaryUpdateHandler, String>();

	/** 
	 * Get single unified handler (with caching) or create new one
	 *  
	 * @param model
	 * @param url
	 * @param cacheName
	 * @return
	 */
	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, String url, String cacheName) {
		return createSharedHandler(model, url, cacheName, false, null);
	}
	
	/**
	 * Create shared handler with ref to shared update handler
	 * @param url url
	 * @param cacheName cache name
	 * @param forceCacheReload force handler to download data even it was once locally cached
	 * @return update handler
	 */
	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, String url, String cacheName, boolean forceCacheReload) {
		return createSharedHandler(model, url, cacheName, forceCacheReload, null);
	}

	/**
	 * Get or create shared(common) shared mutual exclusive update handler for our url
	 * Constructed delegate handler will have the same cache name as reference handler
	 * @param model host model
	 * @param url download url
	 * @param cacheName cache name
	 * @param forceCacheReload force handler to download data even it was once locally cached
	 * @param loadSuccessHandler optional load success notificaiton handler
	 * @return update handler 
	 */
	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, String url, String cacheName, boolean forceCacheReload, IOnLoadSuccessHandler<M> loadSuccessHandler) {
		// A terminated model gets a handler that is not registered for sharing.
		if (model.isTerminated())
			return new NotifyUpdateHandler<M>(model);

		HttpBinaryUpdateHandler<M> ref = null;
		boolean hasReference = false;
		int refSize = 0;
		boolean isDebug = AppContext.logger().isDebug(HttpBinaryUpdateHandler.class);
		Class<?> clz = HttpBinaryUpdateHandler.class;
		
		List<String> debugUrls = isDebug? new ArrayList<String>() : null;
		synchronized (downloadUrlRef) {
			List<HttpBinaryUpdateHandler> removeList = new ArrayList<HttpBinaryUpdateHandler>(); 
			Iterator<Map.Entry<HttpBinaryUpdateHandler, String>> refIter = downloadUrlRef.entrySet().iterator();
			while (refIter.hasNext()) {
				Map.Entry<HttpBinaryUpdateHandler, String> urlRefEntry = refIter.next(); 
				// Only the first entry with this url is considered. If its cache name differs, a
				// new handler is registered beside it, so one url can have several handlers.
				if (url.equals(urlRefEntry.getValue())) {
					ref = urlRefEntry.getKey();
					if (ref!=null && StringUtils.equals(ref.getCacheName(), cacheName)) {
						//check in error state
						IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
						String refCacheName = ref.getCacheName();
						// Read lock is held while the cache state is checked and entries are
						// touched, and it is released in finally.
						cacheManager.lockRead(refCacheName);
						try {
							// Drop the shared handler if it failed, or if it finished loading but
							// its cache entry has since gone. A handler still loading is kept.
							if (ref.hasError() || (ref.isLoadComplete() && !cacheManager.isCached(refCacheName))) {
								if (isDebug) {
									AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: handler is in error state or cache cleared, removing from references url " + url);
								}
								removeList.add(ref);
								ref = null; 
							} else {
								ref.markAccessed(); //attempt to mark accessed, to help it keep in cache 
							}							
						} finally {
							cacheManager.unlockRead(refCacheName);
						}
					} else {
						//TODO: should create two handlers with the same model, but not reference each other?
						ref = null;
					}
					break;
				}	
				
				if (debugUrls!=null)
					debugUrls.add(urlRefEntry.getValue());
			}
			
			// Removal is done after the scan rather than through the live iterator.
			if (!removeList.isEmpty()) {
				for (HttpBinaryUpdateHandler<?> handlerToRemove : removeList) {
					downloadUrlRef.remove(handlerToRemove);		
				}				
			}			
			
			// Under the test flag, a new handler is always created.
			if (ref!=null && !AppContext.TEST_FORCE_CACHED_RELOAD) { //always reload for testing
				hasReference = true;				
			} else {
				ref = new HttpBinaryUpdateHandler<M>(model, url, cacheName, forceCacheReload);
				if (loadSuccessHandler!=null) {
					ref.setOnLoadSuccessHandler(loadSuccessHandler);
				}
				// A reused handler keeps its own forceCacheReload and success handler. The values
				// passed to this call only apply when a new handler is created here.
				downloadUrlRef.put(ref, url);
			}
			refSize = downloadUrlRef.size();
		}
		if (isDebug) {
			AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: holding " + refSize  + " url handlers: ");
			if (debugUrls!=null)
				AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: holding ref urls " + debugUrls);
		}
		// Above 100 live handlers, a warning is logged.
		if (refSize>100) {
			AppContext.logger().warn(clz, "HttpBinaryUpdateHandler: has " + refSize  + " url handlers, probably there is a leak");
		}
		if (hasReference) {
			if (isDebug) {
				AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: found existing reference, creating shared delegate for  " + url);
			}
			// Each caller gets its own delegate wrapping the one shared download handler.
			return new SharedUpdateHandlerDelegate<M>(ref.getCacheName(),model, ref, cacheName);
		} else {
			AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: no references exists, returning new handler for  " + url);
			return ref;
		}
	}

	/**
	 * Terminate all references and clear map
	 */
	public static void terminateReferences() {
		synchronized (downloadUrlRef) {
			Iterator<Map.Entry<HttpBinaryUpdateHandler, String>> refIter = downloadUrlRef.entrySet().iterator();
			while (refIter.hasNext()) {
				Map.Entry<HttpBinaryUpdateHandler, String> urlRefEntry = refIter.next(); 
				HttpBinaryUpdateHandler handler = urlRefEntry.getKey();
				handler.terminate();				
			}			
			downloadUrlRef.clear();			
		}		
	}

	@Override
	public void markAccessed() {
		IContentCacheManager cacheManager = getCacheManager();
		// isCached is called only to mark the entries as accessed; its result is ignored. Extra
		// entries come from the set handed to the media processor.
		cacheManager.isCached(getCacheName());
		//try to mark accessed keeping cache resources loaded
		for (String cacehEntry : additionalCacheEntries) {
			cacheManager.isCached(cacehEntry);	
		}		
	}

	public IHttpConnInitializer getConnInitializer() {
		return connInitializer;
	}

	public void setConnInitializer(IHttpConnInitializer connInitializer) {
		this.connInitializer = connInitializer;
	}

	@Override
	public synchronized void deactivateUpdate() {
		super.deactivateUpdate();
	}
	
}
