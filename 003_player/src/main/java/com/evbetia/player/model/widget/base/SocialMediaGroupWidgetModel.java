/*
 * Turns a list of social posts into one child widget per post, each cloned from a template built
 * from the group's declared children. init moves those declared children onto the template and
 * leaves the group's own child list empty. updateMediaWidgets then matches incoming posts against
 * the current items by media id, reuses fully loaded ones, replaces the rest with fresh clones and
 * hands the new list to a WidgetCollection. Load state combines the isWidgetsLoadComplete and
 * isLoadingChildrenFinished flags with the collection's own state, and update activation is
 * forwarded to the collection, which exists only after init.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SocialMediaGroupWidgetModel<Model extends SocialMediaGroupWidgetModel<Model>>
        extends GroupWidgetModelBase<Model>
{
    public static final int DEFAULT_REFRESH_INTERVAL = 60;
    public static final int FREE_REFRESH_INTERVAL = 60;

    @SuppressWarnings("WeakerAccess")
    @Expose protected int                   maxEntries          = 15;
    @SuppressWarnings("WeakerAccess")
    @Expose protected int                   maxDays             = 0;
    @SuppressWarnings("WeakerAccess")
    @Expose protected int                   itemDuration        = 10;
    @SuppressWarnings({"WeakerAccess", "unused"})
    @Expose protected long                  refreshInterval     = 60 * 60 * 1000;
    @SuppressWarnings("WeakerAccess")
    @Expose protected String                orderBy;

    @SuppressWarnings("WeakerAccess")
    protected SocialMediaWidgetModel template;

    @SuppressWarnings("WeakerAccess")
    protected WidgetCollection mediaWidgets;

    @SuppressWarnings("CanBeFinal")
    String              cacheDir;

    @Override
    public void init( int order )
    {
        if( !isInitialized() ){
            // The current children are kept for the template, and the group gets an empty list
            // before super.init, so the group's own initialization runs with no children.
            List<WidgetModel<?>> templateChildren = getChildren();
            children = new ArrayList<>();
            super.init( order );

            template = new SocialMediaWidgetModel();
            // The template carries the group's properties plus the saved children, and
            // updateMediaWidgets clones it once per post.
            assignPropertiesTo( template );
            template.children = templateChildren;
            cacheDir = getCachePrefix();

            // The item duration is multiplied by 1000 for the collection, so the default 10
            // becomes 10000.
            mediaWidgets = new WidgetCollection( getLabelPrefix(), cacheDir, getOrder(),
                    getItemDuration() * 1000 );

            //loading is satisfied after the first two children have been loaded
            mediaWidgets.setSatisfyLoadCompleteCount( 2 );
        }
    }

    /**
     * Set once an update with a non-null list has run, and never reset to false here;
     * isCompletelyLoaded and isLoadingElementsFinished wait for it.
     */
    @SuppressWarnings("WeakerAccess")
    protected volatile boolean isWidgetsLoadComplete = false;

    /**
     * Merges a new list of posts into the collection; a null list leaves the items and the flags
     * as they are, and nothing happens once the group is terminated.
     */
    public void updateMediaWidgets( List<ISocialData> socialData )
    {
        if( isTerminated() ) return;

        // Every current item is marked accessed and indexed by media id; the cast expects the
        // collection to hold only SocialMediaWidgetModel items. If two items share an id, the
        // later one takes the map slot.
        List<WidgetModel<?>> existingList = mediaWidgets.copyItems();
        Map<String, SocialMediaWidgetModel> existingMap = new HashMap<>();
        for( WidgetModel<?> existingItem : existingList ) {
            existingItem.markAccessed();
            existingMap.put(((SocialMediaWidgetModel)existingItem).getMedia().getId(),
                    (SocialMediaWidgetModel)existingItem);
        }

        if( socialData!= null ) {
            List<WidgetModel<?>> newWidgetItems = new ArrayList<>();

            int refreshedCount = 0, updateCount = 0;
            boolean modified = false;

            for( ISocialData data : socialData ) {
                // Removing the entry leaves in the map only the items missing from the new data,
                // and those are terminated below.
                SocialMediaWidgetModel existingPhoto = existingMap.remove( data.getId() );

                // Only fully loaded items are reused, with the fresh post data assigned in place;
                // an item still loading is terminated, counted as refreshed and rebuilt like a new
                // one.
                if(existingPhoto != null && existingPhoto.isCompletelyLoaded()){
                    existingPhoto.getMedia().assignSocialData(data);
                    newWidgetItems.add(existingPhoto);
                    existingPhoto.markAccessed();
                } else {
                    modified = true;

                    if ( existingPhoto != null ) {
                        refreshedCount++;
                        existingPhoto.deactivateUpdate();
                        existingPhoto.terminate();
                    }
                    SocialMediaWidgetModel template = getTemplate();
                    SocialMediaWidgetModel photoItem = (SocialMediaWidgetModel) template.clone();
                    photoItem.setMedia( data, cacheDir );
                    photoItem.setParent( this );
                    photoItem.setRoot( getRoot() );
                    newWidgetItems.add( photoItem );

                    // only the first 2 items get the group's own order,
                    // the rest are ordered after them
                    int order = updateCount < 2 ? getOrder()
                                                : (1000000 + updateCount);
                    // updateCount counts every post handled so far, reused or not, so it is the
                    // post's position in the list: positions 0 and 1 take the group's order, and
                    // position 5 gets 1000005.
                    photoItem.init( order );
                    photoItem.markAccessed();
                    photoItem.runUpdate();
                }

                updateCount++;
            }
            // Worked example: 5 existing items and 6 posts, with 3 reused, 1 refreshed, 2 new and
            // 1 old id gone, gives removed 1, retained 5 - 1 - 1 = 3 and added 6 - 3 - 1 = 2.
            if( isLogDebug() ) {
                int removedCount = existingMap.size();
                int retainedCount = existingList.size() - removedCount - refreshedCount;
                int addedCount = newWidgetItems.size() - retainedCount - refreshedCount;
                logTrace( "social items update: " + addedCount + " added,"
                        + removedCount + " removed"
                        + ", " + retainedCount + " retained"
                        + " " + refreshedCount + " refreshed");
            }

            //terminate removed items
            for( SocialMediaWidgetModel removed: existingMap.values())
            {
                removed.deactivateUpdate();
                removed.terminate();
            }

            // When at least one clone was made, the collection takes the new list in post order,
            // its updates start only if the group's are active, and cached files under cacheDir
            // older than 20 minutes (now minus 1,200,000 ms) are cleaned.
            if( modified ) {
                mediaWidgets.updateWidgetItems( newWidgetItems, false );
                if( isUpdateActive() )
                    mediaWidgets.activateUpdate();

                isWidgetsLoadComplete = true;

                IContentCacheManager cacheManager = appContext.getCacheManager();
                cacheManager.cleanCacheDir( cacheManager.getCachedFile( cacheDir ),
                        System.currentTimeMillis() - 20 * 60 * 1000,
                        false );
            }

            // Set even when no clone was made, so a refresh that only reuses items still counts as
            // loaded.
            isWidgetsLoadComplete = true;
        }
    }

    protected String getItemId( WidgetModel<?> widget )
    {
        return ((SocialMediaWidgetModel)widget).getMedia().getId();
    }

    protected abstract String getLabelPrefix();
    protected abstract String getCachePrefix();

    @Override
    public void resetFailedDownloads()
    {
        if(mediaWidgets != null)
            mediaWidgets.resetFailedDownloads();
    }

    @Override
    public boolean retryFailedDownloads()
    {
        // A failure in the group's own downloads is enough, and the collection is asked only when
        // there is none; without a collection the result is true, counted as a failure.
        boolean hasFailedDownloads = super.retryFailedDownloads();
        if(!hasFailedDownloads){
            if(mediaWidgets!= null)
                hasFailedDownloads = mediaWidgets.retryFailedDownloads();
            else hasFailedDownloads = true;
        }
        // Clearing the latch on failure makes isLoadingElementsFinished evaluate again after the
        // retry.
        isLoadingChildrenFinished = isLoadingChildrenFinished && !hasFailedDownloads;
        return hasFailedDownloads;
    }

    @Override
    public boolean isCompletelyLoaded()
    {
        // All four must hold, so the group stays unloaded until an update with data has run and
        // the collection reports itself loaded.
        return super.isCompletelyLoaded() && isWidgetsLoadComplete
                && mediaWidgets != null && mediaWidgets.isCompletelyLoaded();
    }

    @Override
    public void getLoadingElements( List<ModelLoadInfo> loadingList )
    {
        super.getLoadingElements( loadingList );
        if(mediaWidgets != null ) mediaWidgets.getLoadingElements( loadingList );
    }

    private volatile boolean isLoadingChildrenFinished = false;

    @Override
    public boolean isLoadingElementsFinished()
    {
        // Latches: once true it stays true until retryFailedDownloads finds a failure. Before the
        // first update with data, it is finished only if hasError() is true.
        if(!isLoadingChildrenFinished) {
            if(!isWidgetsLoadComplete()) {
                isLoadingChildrenFinished = hasError();
            } else {
                isLoadingChildrenFinished = mediaWidgets.isLoadingElementsFinished();
            }
        }
        return isLoadingChildrenFinished;
    }

    @Override
    public void markAccessed()
    {
        // Forwards only to the collection; super.markAccessed is not called.
        if(mediaWidgets != null ) mediaWidgets.markAccessed();
    }

    @Override
    public String getDisplayName()
    {
        return getLabelPrefix();
    }

    @Override
    public void activateUpdate()
    {
        // Collection first, then the group; mediaWidgets must already exist, so init has to run
        // before this.
        mediaWidgets.activateUpdate();
        super.activateUpdate();
    }

    @Override
    public void deactivateUpdate()
    {
        mediaWidgets.deactivateUpdate();
        super.deactivateUpdate();
    }

    public int getMaxEntries()
    {
        return maxEntries;
    }

    public int getMaxDays()
    {
        return maxDays;
    }

    public int getItemDuration()
    {
        return itemDuration;
    }

    public int getReloadIntervalMs()
    {
        // Zero or less, or anything above Integer.MAX_VALUE, falls back to 3,600,000 ms; for
        // example 3,000,000,000 does not fit an int and gives one hour, while 86,400,000 is
        // returned unchanged.
        return ( refreshInterval == 0
                || refreshInterval < 0
                || refreshInterval > Integer.MAX_VALUE ) ? 1000 * 60 * 60 //1h
                : (int) refreshInterval;
    }

    @SuppressWarnings("unused")
    public String getOrderBy()
    {
        return orderBy;
    }

    public SocialMediaWidgetModel getTemplate()
    {
        return template;
    }

    @SuppressWarnings("unused")
    public boolean isWidgetsLoadComplete()
    {
        return isWidgetsLoadComplete;
    }

    public WidgetCollection getMediaWidgets()
    {
        return mediaWidgets;
    }
}
