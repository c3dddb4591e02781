/*
 * Holds an ordered list of child widget models, hands that list to a list iterator for playback,
 * and passes lifecycle calls (init, update activation, download retries, access marking,
 * listeners) on to the children. updateWidgetItems replaces the list from a fresh batch. It either
 * takes the batch wholesale or, when retaining, reuses children whose id matches and terminates
 * those that disappeared. The load-status methods treat the collection as loaded once
 * satisfyLoadCompleteCount children have finished, or all of them if there are fewer. A count of
 * zero or less counts as loaded without waiting. The iterator is pointed at the new list after
 * every replacement.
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

public class WidgetCollection extends ModelElement<WidgetCollection> {

    String labelPrefix;
    String cachePrefix;
    int order;
    /**
     * The MAX_VALUE default can never be reached by counting, so the load checks then fall through
     * to the "every child finished" condition.
     */
    int satisfyLoadCompleteCount = Integer.MAX_VALUE;

    List<WidgetModel<?>> widgetItems = new ArrayList<>();
    /**
     * Ids of the last batch passed to updateWidgetItems, in order. They are compared with the next
     * batch so that a retaining update with an identical id list changes nothing.
     */
    List<String> itemIds;
    ListWidgetModelIterator iterator;

    public WidgetCollection(String labelPrefix, String cachePrefix, int order, int defaultMediaDisplayDuration) {
        this.labelPrefix = labelPrefix;
        this.cachePrefix = cachePrefix;
        this.order = order;

        iterator = new ListWidgetModelIterator(defaultMediaDisplayDuration);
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

    /**
     * Ids come from getItemId, so subclasses can change what counts as the same item. Without
     * retention, the batch is adopted as-is and its items are not init'd here.
     */
    public synchronized void updateWidgetItems(List<? extends WidgetModel<?>> updateItems, boolean retainExistingUrls) {
        List<String> itemIds = new ArrayList<>();
        for (WidgetModel<?> item : updateItems)
            itemIds.add(getItemId(item));
        if (!retainExistingUrls) {
            this.itemIds = itemIds;
            List<WidgetModel<?>> newItems = new ArrayList<>();
            for (WidgetModel<?> item : updateItems)
                newItems.add(item);
            widgetItems = newItems;
            iterator.setItems(widgetItems, -1);
        } else if (!ObjectUtils.equals(this.itemIds, itemIds)) {
            if (isLogTrace()) logTrace("received " + itemIds.size() + " items " );
            this.itemIds = itemIds;
            List<WidgetModel<?>> newItems = new ArrayList<>();
            // With no previous children, every incoming item is new and is init'd with this
            // collection's order.
            if (widgetItems.isEmpty()) {
                if (itemIds.isEmpty()) {
                    if (isLogTrace()) logTrace("item list is empty");
                } else {
                    if (isLogTrace()) logTrace("no previous items, adding");
                    for (WidgetModel<?> item : updateItems) {
                        newItems.add(item);
                        item.init(getOrder());
                    }
                }
            } else {
                // Example: old [a,b], batch [b,c]. The old b instance is kept, c is added and
                // init'd, and a is deactivated and terminated, logging "1 new urls, 1 old urls".
                int newItemCount = 0;
                Map<String, WidgetModel<?>> existing = new HashMap<>(widgetItems.size());
                for (WidgetModel<?> item : widgetItems)
                    existing.put(getItemId(item), item);

                for (WidgetModel<?> updateItem : updateItems) {
                    // Removing rather than getting means whatever is left in the map afterwards is
                    // exactly the old children absent from the batch. A duplicate id in the batch
                    // reuses the old instance only once.
                    WidgetModel<?> item = existing.remove(getItemId(updateItem));
                    if (item != null) {
                        newItems.add(item);
                    } else {
                        newItems.add(updateItem);
                        updateItem.init(getOrder());
                        newItemCount++;
                    }
                }

                for (WidgetModel<?> removed : existing.values()) {
                    // Updates are deactivated before termination so a dropped child stops updating
                    // first.
                    removed.deactivateUpdate();
                    removed.terminate();
                }
                if (isLogTrace()) logTrace("" + newItemCount + " new urls, " + (newItems.size() - newItemCount) + " old urls");
            }

            widgetItems = newItems;
            iterator.setItems(widgetItems, -1);
        }
    }

    protected String getItemId(WidgetModel<?> widget) {
        return widget.getModelId();
    }

    /**
     * Keeps the caller's list itself rather than a copy, and leaves itemIds untouched. A later
     * retaining update therefore still compares against the previous batch's ids.
     */
    public void setItems(List<WidgetModel<?>> items) {
        widgetItems = items;
        iterator.setItems(widgetItems);
    }

    public List<WidgetModel<?>> copyItems() {
        return new ArrayList<>(widgetItems);
    }

    /**
     * Appends to the current list without changing itemIds.
     */
    public void addMediaItem(WidgetModel<?> item) {
        widgetItems.add(item);
    }

    @Override
    public void init(int order) {
        for (WidgetModel<?> item : widgetItems)
            item.init(order);
    }

    @Override
    public synchronized void activateUpdate() {
        for (WidgetModel<?> item : widgetItems)
            if (!item.isUpdateActive())
                item.activateUpdate();
    }

    @Override
    public synchronized void deactivateUpdate() {
        for (WidgetModel<?> item : widgetItems)
            item.deactivateUpdate();
    }

    /**
     * Example: satisfyLoadCompleteCount 2 with three children, the first and third finished. The
     * loop stops at 2 and returns true. With a count of 5 and three finished children,
     * completedCount equals the size, so it also returns true.
     */
    @Override
    public synchronized boolean isLoadingElementsFinished() {
        if (!super.isLoadingElementsFinished())
            return false;

        if (satisfyLoadCompleteCount <= 0)
            return true;

        int completedCount = 0;
        for (int i = 0; i < widgetItems.size(); i++) {
            WidgetModel<?> item = widgetItems.get(i);
            if (item.isLoadingElementsFinished()) {
                completedCount++;
                if (completedCount >= satisfyLoadCompleteCount)
                    break;
            }
        }
        if (completedCount == widgetItems.size() || completedCount >= satisfyLoadCompleteCount)
            return true;
        return false;
    }

    /**
     * Delegate that resets and retries failed downloads across whatever children the list holds at
     * call time.
     */
    IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();
    @Override
    public synchronized void resetFailedDownloads() {
        chidlrenRetry.resetFailedDownloads(widgetItems);
    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        return chidlrenRetry.retryFailedDownloads(widgetItems);
    }

    @Override
    public synchronized boolean isCompletelyLoaded() {
        if (!super.isCompletelyLoaded())
            return false;

        if (satisfyLoadCompleteCount <= 0)
            return true;

        int completedCount = 0;
        for (WidgetModel<?> item : widgetItems) {
            if (item.isCompletelyLoaded()) {
                completedCount++;
            }
            if (completedCount >= satisfyLoadCompleteCount)
                break;
        }

        // Same rule as isLoadingElementsFinished, applied to isCompletelyLoaded of each child.
        boolean enoughLoaded = (completedCount >= satisfyLoadCompleteCount) || (completedCount == widgetItems.size());

        return enoughLoaded;
    }

    public void runItemsUpdate() {
        for (WidgetModel<?> item : widgetItems)
            item.runUpdate();
    }

    /**
     * Reports only the children still worth waiting for. A zero count reports nothing.
     */
    @Override
    public synchronized void getLoadingElements(List<ModelLoadInfo> loadingList) {
        if (satisfyLoadCompleteCount == 0)
            return;
        else if (satisfyLoadCompleteCount < widgetItems.size()) {
            int completedCount = 0;
            for (WidgetModel<?> item : widgetItems) {
                if (item.isLoadingElementsFinished()) {
                    completedCount++;
                }
            }
            int required = satisfyLoadCompleteCount - completedCount;

            if (required <= 0)
                return;

            for (WidgetModel<?> item : widgetItems) {
                if (item.isLoadingElementsFinished())
                    continue;

                loadingList.add(new ModelLoadInfo(item));
                if (--required <= 0)
                    break;
            }
        } else {
            // When the count covers all children, every child whose isLoadComplete is false is
            // listed.
            for (WidgetModel<?> item : widgetItems) {
                if (!item.isLoadComplete())
                    loadingList.add(new ModelLoadInfo(item));
            }
        }
    }

    /**
     * refresh this and all child items last accessed time
     */
    @Override
    public void markAccessed() {
        super.markAccessed();
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (WidgetModel<?> mediaItem : widgetItems) {
                mediaItem.markAccessed();
            }
        }
    }

    public void addItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (ModelElement<? extends ModelElement<?>> mediaItem : widgetItems) {
                // Raw cast, because the children carry different model type parameters than the
                // listener's wildcard.
                mediaItem.addModelListener((IModelListener) listener);
            }
        }
    }

    public void removeItemsModelListener(IModelListener<? extends ModelElement<?>> listener) {
        if (widgetItems != null && !widgetItems.isEmpty()) {
            for (ModelElement<? extends ModelElement<?>> mediaItem : widgetItems) {
                mediaItem.removeModelListener((IModelListener) listener);
            }
        }
    }

    public String getLabelPrefix() {
        return labelPrefix;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }

}
