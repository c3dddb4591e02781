/*
 * Keeps an ordered list of media item models, built either from a url list or from supplied items,
 * and hands that list to a ListWidgetModelIterator. When the urls change, items whose url is still
 * present are reused with their load state. New urls get items initialised with a load order, and
 * items whose url is gone are deactivated and terminated. Update activation, access marking,
 * listeners and download retries are passed on to the current items. Loading counts as complete
 * once a set number of items have finished, or all of them.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

/**
 * works with list-of-media updates, removes media items whose urls are no longer present on update
 *
 */
public class WebMediaCollection extends ModelElement<WebMediaCollection> {

	/**
	 * Items in url order; the iterator is given this list after every change.
	 */
	List<WidgetModel<?>> mediaItems = new ArrayList<WidgetModel<?>>();
	String labelPrefix;
	String cachePrefix;
	int order;
	/**
	 * Number of finished items that makes the collection count as loaded. MAX_VALUE in effect
	 * requires all items, and 0 or less means nothing is waited for.
	 */
	int satisfyLoadCompleteCount = Integer.MAX_VALUE;
	/**
	 * Last url list applied, compared against later lists so that a repeated list does nothing;
	 * null until the first update.
	 */
	List<String> urls;
	ListWidgetModelIterator iterator;

	public WebMediaCollection(String labelPrefix, String cachePrefix, int loadOrder, int defaultDuration) {
		super();
		this.labelPrefix = labelPrefix;
		this.cachePrefix = cachePrefix;
		// Load order passed to init of items created by createMediaItem.
		this.order = loadOrder;
		iterator = new ListWidgetModelIterator(defaultDuration);
	}

	public WebMediaCollection() {
	}

	public void setSatisfyLoadCompleteCount(int satisfyLoadCompleteCount) {
		this.satisfyLoadCompleteCount = satisfyLoadCompleteCount;
	}

	public int getSatisfyLoadCompleteCount() {
		return satisfyLoadCompleteCount;
	}
	public IWidgetModelIterator getIterator() {
		return iterator;
	}

	public synchronized void setUrls(List<String> urls) {
		// ObjectUtils.equals also handles the first call, when this.urls is still null.
		if (!ObjectUtils.equals(this.urls, urls)) {
			if (isLogTrace()) {
				logTrace("received " + urls.size() + " urls ");
			}
			// A copy is kept, so later changes to the caller's list do not affect the next
			// comparison.
			this.urls = new ArrayList<String>(urls);

			int newUrlCount = 0;
			if (mediaItems.isEmpty()) {
				if (urls.isEmpty()) {
					if (isLogTrace()) logTrace("url list is empty");
				} else {
					if (isLogTrace()) logTrace("no previous urls, adding");
					for (String url : urls) {
						mediaItems.add(createMediaItem(url));
					}
				}
			} else {
				// Items are keyed by url. If a url appears twice in the new list, only its first
				// occurrence reuses the old item and the later one gets a new item.
				Map<String, WidgetModel<?>> existing = new HashMap<String, WidgetModel<?>>(mediaItems.size());
				for (WidgetModel<?> item : mediaItems) {
					existing.put(getItemUrl(item), item);
				}
				List<WidgetModel<?>> newItems = new ArrayList<WidgetModel<?>>();
				for (String url : urls) {
					WidgetModel<?> item = existing.remove(url);
					if (item != null) {
						// reused items are removed from the map,
						// so it only contains the deleted elements afterwards
						newItems.add(item);
					} else {
						newItems.add(createMediaItem(url));
						newUrlCount++;
					}
				}
				// Example: old urls [a, b, c] and new [b, d] reuse b, create d, and leave a and c
				// here to be stopped and terminated.
				for (WidgetModel<?> removed : existing.values()) {
					removed.deactivateUpdate();
					removed.terminate();
				}
				if (isLogTrace()) {
					// reused count is the new list size minus the new count.
					logTrace("" + newUrlCount + " new urls, " + (newItems.size() - newUrlCount) + " old urls");
				}
				this.mediaItems = newItems;
			}
			// The iterator is updated even when both lists are empty.
			iterator.setItems(mediaItems);
		}
	}

	/**
	 * Updates media items list, urls and iterator
	 * @param updateItems
	 */
	public synchronized void updateMediaItems(List<? extends WidgetModel<?>> updateItems, boolean retainExistingUrls) {		

		// rebuild urls according to the update items and their order
		List<String> urls = new ArrayList<String>();
		// Urls are read from the update items in their order through getItemUrl, so each item must
		// implement IWebMedia.
		for (WidgetModel<?> item : updateItems) {
			urls.add(getItemUrl(item));
		}
		
		// Without retention the update items replace the list even when the urls are equal; they
		// are not initialised here, and old items are neither deactivated nor terminated.
		if (!retainExistingUrls) {
			this.urls = urls;
			List<WidgetModel<?>> newItems = new ArrayList<WidgetModel<?>>();		
			for (WidgetModel<?> item : updateItems) {
				newItems.add(item);
			}
			mediaItems = newItems;
			iterator.setItems(mediaItems, -1);
		} else if (!ObjectUtils.equals(this.urls, urls)) {

			// existing media items with the same url are reused,
			// media items whose urls are not in the update are removed
			if (isLogTrace()) {
				logTrace("received " + urls.size() + " urls ");
			}
			this.urls = urls;

			List<WidgetModel<?>> newItems = new ArrayList<WidgetModel<?>>();
			if (mediaItems.isEmpty()) {
				if (urls.isEmpty()) {
					if (isLogTrace()) logTrace("url list is empty");
				} else {
					if (isLogTrace()) logTrace("no previous urls, adding");
					// Only items that are added get init with getOrder(); reused items keep their
					// state.
					for (WidgetModel<?> item : updateItems) {
						newItems.add(item);
						item.init(getOrder());
					}
				}
			} else {
				int newUrlCount = 0;
				Map<String, WidgetModel<?>> existing = new HashMap<String, WidgetModel<?>>(mediaItems.size());
				// use this old mediaItems list to reuse the existing model elements
				for (WidgetModel<?> item : mediaItems) {
					existing.put(getItemUrl(item), item);
				}
				for (WidgetModel<?> updateItem : updateItems) {
					// An update item whose url matches an existing item is dropped, and the
					// existing item, with its download state, is kept.
					WidgetModel<?> item = existing.remove(getItemUrl(updateItem));
					if (item != null) {
						// reused items are removed from the map,
						// so it only contains the deleted elements afterwards
						newItems.add(item);
					} else {
						newItems.add(updateItem);
						updateItem.init(getOrder());
						newUrlCount++;
					}
				}
				for (WidgetModel<?> removed : existing.values()) {
					removed.deactivateUpdate();
					removed.terminate();
				}
				if (isLogTrace()) {
					logTrace("" + newUrlCount + " new urls, " + (mediaItems.size() - newUrlCount) + " old urls");
				}
			}
			mediaItems = newItems;
			iterator.setItems(mediaItems, -1);
		}
		
	}

	/**
	 * Items that do not implement IWebMedia make this cast throw ClassCastException.
	 */
	protected String getItemUrl(Object item) {
		return ((IWebMedia)item).getUrl();
	}

	/**
	 * Replaces the list without touching urls or the iterator.
	 */
	public void setMediaItems(List<WidgetModel<?>> items) {
		mediaItems = items;
	}

	/**
	 * The returned list holds the same item objects but can be changed without affecting the
	 * collection.
	 */
	public List<WidgetModel<?>> copyItems() {
		return new ArrayList<WidgetModel<?>>(mediaItems);
	}

	public void addMediaItem(WidgetModel<?> item) {
		mediaItems.add(item);
	}
	
	/**
	 * Subclasses can override this to make other item types; the default makes a WebImage labelled
	 * with the prefix.
	 */
	protected WidgetModel<?> createMediaItem(String url) {
		WidgetModel<?> mediaItem = new WebImage(labelPrefix, url, cachePrefix);
		mediaItem.init(order);
		return mediaItem;
	}

	/**
	 * The order passed in is used for the current items only; items created later still use the
	 * order field.
	 */
	@Override
	public void init(int order) {
		for (WidgetModel<?> mediaItem : mediaItems) {
			mediaItem.init(order);
		}
	}
	
	@Override
	public synchronized void activateUpdate() {
		for (WidgetModel<?> item : mediaItems) {
			// Items whose update is already active are skipped.
			if (!item.isUpdateActive()) item.activateUpdate();
		}
	}

	@Override
	public synchronized void deactivateUpdate() {
		for (WidgetModel<?> item : mediaItems) {
			item.deactivateUpdate();
		}
	}
	
	@Override
	public synchronized boolean isLoadingElementsFinished() {
		if (!super.isLoadingElementsFinished()) return false;
		
		if (satisfyLoadCompleteCount <= 0) {
			return true;
		}
		
		// Example: with 5 items and a count of 3, the collection is finished once 3 items report
		// finished; with 2 items and a count of 3, both must finish because completedCount then
		// equals the list size.
		int completedCount = 0;
		for (WidgetModel<?> item : mediaItems) {
			if (item.isLoadingElementsFinished()) {
				completedCount++;
			}
		}
		return completedCount == mediaItems.size() || completedCount >= satisfyLoadCompleteCount;
	}

	/**
	 * Handles resetting and retrying failed downloads across the current items.
	 */
	IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();
	
	@Override
	public synchronized void resetFailedDownloads() {
		chidlrenRetry.resetFailedDownloads(mediaItems);
	}	
	
	@Override
	public synchronized boolean retryFailedDownloads() {
		return chidlrenRetry.retryFailedDownloads(mediaItems);
	}
	
	@Override
	public synchronized boolean isCompletelyLoaded() {
		if (!super.isCompletelyLoaded()) return false;
		
		if (satisfyLoadCompleteCount <= 0) return true;
		
		// Same counting rule as isLoadingElementsFinished, applied to isCompletelyLoaded.
		int completedCount = 0;
		for (WidgetModel<?> item : mediaItems) {
			if (item.isCompletelyLoaded()) {
				completedCount++;
			}
		}
		boolean enoughLoaded = completedCount == mediaItems.size() || completedCount >= satisfyLoadCompleteCount;
		return enoughLoaded;
	}
	
	/**
	 * Unlike the methods above, this loop is not synchronized.
	 */
	public void runItemsUpdate() {
		for (WidgetModel<?> item : mediaItems) {
			item.runUpdate();
		}
	}

	@Override
  public synchronized void getLoadingElements(List<ModelLoadInfo> loadingList) {
  	// With a count of 0 or less there is nothing to wait for, so nothing is listed.
  	if (satisfyLoadCompleteCount <= 0) return;
  	
  	// Finished items are counted with isLoadComplete here, not with the completeness checks used
  	// above.
  	if (satisfyLoadCompleteCount < mediaItems.size()) {
  		// not all need to be loaded, get not loaded elements first
  		
  		int completedCount = 0;
    	for (WidgetModel<?> item : mediaItems) {
    		if (item.isLoadComplete()) completedCount++;
  		}
    	// Example: count 3, 5 items, 1 complete gives required 2, so the first 2 incomplete items
    	// are listed. If required is already 0 or less, nothing is listed.
    	int required = satisfyLoadCompleteCount - completedCount;
    	if (required <= 0) return;
      for (WidgetModel<?> item : mediaItems) {
        if (!item.isLoadComplete()) {
        	loadingList.add(new ModelLoadInfo(item));
        	if (--required <= 0) return; // we have enough uncomplete elements to satisfy the criterion
        }
      }
    } else {
  		// all need to be loaded, simply add all unloaded elements 

  		for (WidgetModel<?> item : mediaItems) {
        // When the count is at least the number of items, every unfinished item is listed.
        if (!item.isLoadComplete()) {
        	loadingList.add(new ModelLoadInfo(item));
        }
      }
  	}
  }

	@Override
	public void markAccessed() {
		super.markAccessed();

		// With no items only the collection itself is marked.
		if (mediaItems == null || mediaItems.isEmpty()) return;
		
		for (WidgetModel<?> mediaItem : mediaItems) {
			mediaItem.markAccessed();
		}		
	}

	public void addItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
		if (mediaItems == null || mediaItems.isEmpty()) return;
		
		for (ModelElement<? extends ModelElement<?>> mediaItem : mediaItems) {
			// The raw cast lets one listener be attached to items of different model types.
			mediaItem.addModelListener((IModelListener) listener);
		}
	}

	public void removeItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
		if (mediaItems == null || mediaItems.isEmpty()) return;
		
		for (ModelElement<? extends ModelElement<?>> mediaItem : mediaItems) {
			mediaItem.removeModelListener((IModelListener) listener);
		}
	}

	public String getLabelPrefix() {
		return labelPrefix;
	}

	public String getCachePrefix() {
		return cachePrefix;
	}
	
}
