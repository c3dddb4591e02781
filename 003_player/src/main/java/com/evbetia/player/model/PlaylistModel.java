/*
 * Holds the playlist channels shown on a screen, plus a break interval, and passes each lifecycle
 * call (setup, init, preload, update activation, deactivation, termination) on to every child
 * PlaylistItemsModel. Parent steps run before the children for init, activateUpdate and runUpdate,
 * and after them for deactivateUpdate and terminate. getStartItems builds a PlaylistRotator to
 * choose the first item, resuming from the playlist and item keys saved in the player store when
 * resuming is enabled. mergeFromOld matches children by playlist key against the previous model,
 * and modified compares against a newer one. A cached read-only view of the list is cleared
 * whenever the list is merged.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class PlaylistModel extends ModelElement<PlaylistModel> {

    @Expose
    private Integer breakpointInterval = 3;

    @Expose
    private List<PlaylistItemsModel> playlists;
    /**
     * Lazily built unmodifiable view of playlists returned by getPlaylists; volatile so a view
     * built on one thread is visible to others, and reset to null in mergeFromOld.
     */
    private volatile List<PlaylistItemsModel> immutablePlaylists;

    public PlaylistModel() {
        super();
        setUpdateHandler(new NotifyUpdateHandler<PlaylistModel>(this));
    }

    public long getBreakpointInterval() {
        // Example: 3 minutes times 60000 gives 180000 ms.
        return breakpointInterval.intValue() * 60_000; // minutes are indicated by user, milliseconds are needed for implementation
    }

    public void setupPlaylist(ScreenModel screen) {
        for (PlaylistItemsModel playlistModel : getPlaylists())
            playlistModel.setupPlaylist(screen);
    }

    public void init(int order) {
        super.init(order);
        // An empty list only records an error text; initialisation of this element and the update
        // run still go ahead.
        if (getPlaylists().size() == 0)
            setErrorText("no items to display");
        // Children are initialised with an order one greater than this model's.
        order++;
        for (PlaylistItemsModel playlistModel : getPlaylists()) {
            playlistModel.init(order);
        }
        runUpdate();
    }

    public void preload(int order) {
        super.preload(order);
        for (PlaylistItemsModel playlistModel : getPlaylists()) {
            playlistModel.preload(order);
            // Each child's preload order is spaced 100000 apart, so a start order of 5 gives 5,
            // 100005, 200005 to the first three playlists.
            order += 100_000;
        }
    }

    // *************************** playlist start
    public List<PlaylistItem<?>> getStartItems() {
        List<PlaylistItem<?>> list = null;
        PlaylistItem<?> item = null;
        // When the shared store is not ready to start on a slide, no item is chosen and null is
        // returned.
        if (appContext.getSharedStore().isStartOnSlideReady()) {
            PlaylistRotator itemRotator = new PlaylistRotator(this);
            if (appContext.getSharedStore().isResumePlaylist() && getRecentPlaylistKey() != null) {
                // find last displayed key
                String playlistKey = getRecentPlaylistKey();
                String itemKey = getRecentPlaylistItemKey();
                // The rotator is positioned at the stored playlist and item keys, then nextItem
                // lets it move on from that position.
                itemRotator.seekTo(playlistKey, itemKey);
                itemRotator.nextItem();
                item = itemRotator.getItem();

                // Fallback when resuming yields no item or an item that may not play.
                if (item == null || !item.isAllowedToPlay()) {
                    itemRotator.reset();
                    item = itemRotator.getItem();
                    if (item != null)
                        setRecentPlaylistItem(item.getPlaylistKey(), item.getKey());
                }
            }
            else {
                itemRotator.nextItem();
                item = itemRotator.getItem();
            }
        }

        if (item != null) {
            list = new ArrayList<PlaylistItem<?>>();
            list.add(item);
        }

        // Null when no start item was found, otherwise a one-element list.
        return list;
    }

    /**
     * Player store keys for the last played playlist and item; setRecentPlaylistItem always writes
     * both together.
     */
    private static final String LAST_PLAYLIST_KEY = "lastPlaylistKey";
    private static final String LAST_PLAYLIST_ITEM_KEY = "lastPlaylistItemKey";

    public String getRecentPlaylistKey() {
        return appContext.getPlayerStore().getString(LAST_PLAYLIST_KEY);
    }
    public String getRecentPlaylistItemKey() {
        return appContext.getPlayerStore().getString(LAST_PLAYLIST_ITEM_KEY);
    }

    public void setRecentPlaylistItem(String playlistKey, String itemKey) {
        appContext.getPlayerStore().putString(LAST_PLAYLIST_KEY, playlistKey);
        appContext.getPlayerStore().putString(LAST_PLAYLIST_ITEM_KEY, itemKey);
    }
    // *************************** playlist end

    public void activateUpdate() {
        // The parent is activated before its children, the reverse of deactivateUpdate and
        // terminate.
        super.activateUpdate();
        for (PlaylistItemsModel playlistModel : getPlaylists()) {
            playlistModel.activateUpdate();
        }
    }

    public void deactivateUpdate() {
        for (PlaylistItemsModel playlistModel : getPlaylists()) {
            playlistModel.deactivateUpdate();
        }
        super.deactivateUpdate();
    }

    public void terminate() {
        for (PlaylistItemsModel playlistModel : getPlaylists()) {
            playlistModel.terminate();
        }
        super.terminate();
    }

    public void runUpdate() {
        super.runUpdate();
        for (PlaylistItemsModel playlistModel : getPlaylists()) {
            playlistModel.runUpdate();
        }
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // isLoadingChildrenFinished caches a finished result for the children, so once set later
        // calls only check this element's own load; retryFailedDownloads clears it.
        boolean result = isLoadComplete();
        if (result && !isLoadingChildrenFinished) {
            for (PlaylistItemsModel playlistModel : getPlaylists()) {
                // Stops at the first child that is still loading, leaving result false.
                result = playlistModel.isLoadingElementsFinished();
                if (! result)
                    break;
            }
            isLoadingChildrenFinished = result;
        }
        return result;
    }

    public void getLoadingElements(List<ModelLoadInfo> list) {
        for (PlaylistItemsModel playlistModel : getPlaylists()) {
            playlistModel.getLoadingElements(list);
        }
    }

    /**
     * Retry helper that resets and retries failed downloads across the child playlists.
     */
    IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();

    @Override
    public void resetFailedDownloads() {
        chidlrenRetry.resetFailedDownloads(getPlaylists());
    }

    @Override
    public boolean retryFailedDownloads() {
        if (chidlrenRetry.retryFailedDownloads(getPlaylists())) {
            // children have to be checked again
            isLoadingChildrenFinished = false;
            return true;
        }
        return false;
    }

    public List<PlaylistItemsModel> getPlaylists() {
        // A null list (for instance when none was deserialized) yields an empty immutable list
        // instead of null.
        if (playlists != null) {
            if (immutablePlaylists == null) {
                immutablePlaylists = Collections.unmodifiableList(playlists);
            }
            return immutablePlaylists;
        }
        return Collections.emptyList();
    }

    public String getMainPlaylistKey() {
        // The first playlist in the list is treated as the main one.
        return playlists == null || playlists.isEmpty() ? null : playlists.get(0).getPlaylistKey();
    }

    public List<PlaylistItem<?>> getMainPlaylistItems() {
        PlaylistItemsModel mainPlaylist = getMainPlaylist();
        if (mainPlaylist != null) {
            return mainPlaylist.getPlaylistItems();
        }
        return Collections.emptyList();
    }

    public PlaylistItemsModel getMainPlaylist() {
        PlaylistItemsModel result = playlists == null || playlists.isEmpty() ? null : playlists.get(0);
        return result;
    }

	public void mergeFromOld(PlaylistModel oldElement) {
        if (oldElement != null && oldElement.playlists != null) {
            // New playlists indexed by key; if two share a key, the later one wins.
            Map<String, PlaylistItemsModel> newElements = new HashMap<>(playlists.size());
            for (PlaylistItemsModel newItem : playlists) {
                newElements.put(newItem.getPlaylistKey(), newItem);
            }
            for (PlaylistItemsModel oldItems : oldElement.playlists) {
                PlaylistItemsModel newItems = newElements.get(oldItems.getPlaylistKey());
                if (newItems != null) {
                    // A playlist present in both models takes over state from its old counterpart.
                    newItems.mergeFromOld(oldItems);
                }
                else {
                    if (isLogDebug())
                        logDebug("PLAYLIST removed " + oldItems.getPlaylistKey());
                    // An old playlist whose key no longer exists is deactivated before it is
                    // terminated, the same order deactivateUpdate and terminate use.
                    oldItems.deactivateUpdate();
                    oldItems.terminate();
                }
            }
        }

        immutablePlaylists = null; // reset cached immutable list
	}

    public boolean modified(PlaylistModel newElement) {
        if (this == newElement) {
            return false;
        }

        // A null new model or a different main playlist key counts as a change.
        if (newElement == null || !ObjectUtils.equals(getMainPlaylistKey(), newElement.getMainPlaylistKey())) {
            return true;
        }

        // Needs equal list sizes and break intervals; playlists are then compared pairwise by
        // position, so a mere reordering counts as modified.
        if (playlists != null && newElement.playlists != null && playlists.size() == newElement.playlists.size() && ObjectUtils.equals(breakpointInterval, newElement.breakpointInterval)) {
            for (int i = 0; i < playlists.size(); i++) {
                PlaylistItemsModel lp = playlists.get(i);
                PlaylistItemsModel np = newElement.playlists.get(i);
                if (lp.modified(np)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        for (PlaylistItemsModel playlistModel : getPlaylists()) {
            // Each child adds its own download state to the shared snapshot.
            playlistModel.getDownloadStatus(downloadStatusSnapshot);
        }
    }

}
