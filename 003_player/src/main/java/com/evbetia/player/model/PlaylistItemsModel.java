package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public class PlaylistItemsModel extends ModelElement<PlaylistItemsModel> {
	@Expose
	private String playlistKey;

	// in minutes
	@Expose
	private int channelTime = 0;

	@Expose
	private List<PlaylistItem<?>> playlistItems;
	
	private List<PlaylistItem<?>> immutablePlaylistItems;
	
	public PlaylistItemsModel() {
		setUpdateHandler( new NotifyUpdateHandler<PlaylistItemsModel>(this) );		
	}
	
	public PlaylistItemsModel(String playlistKey, List<PlaylistItem<?>> playlistItems) {
		setUpdateHandler( new NotifyUpdateHandler<PlaylistItemsModel>(this) );
		
		this.playlistItems = playlistItems;
		this.playlistKey = playlistKey;
	}

	/**
	 * Stored in minutes and returned in milliseconds, e.g. 5 gives 300000. The product is computed
	 * as int, so values above 35791 minutes wrap before widening to long.
	 */
	public long getChannelTime() {
		return channelTime * 60 * 1000;
	}
		
	public void setupPlaylist(ScreenModel screen) {		
		for (PlaylistItem<?> item : getPlaylistItems()) {
			item.setup(screen, playlistKey);
		}
	}

	// ----------------------------------------------------------------------------------
	// events processing
	
	@Override
	public void init(int order) {
		super.init(order);
		// An empty playlist records an error text, but init still completes. Children are numbered
		// consecutively starting from order.
		if (getPlaylistItems().size() == 0) {
			setErrorText("no items to display");
		}

		int i = order;
		for (PlaylistItem<?> item : getPlaylistItems()) {
			item.init(i++);
		}
	}

	@Override
	public void activateUpdate() {
		super.activateUpdate();		
	}

	@Override
	public void deactivateUpdate() {
		// Children stop updating before this model does. Terminate follows the same order, while
		// runUpdate runs this model first.
		for (PlaylistItem<?> item : getPlaylistItems()) {
			item.deactivateUpdate();
		}
		
		super.deactivateUpdate();
	}

	@Override
	public void terminate() {		
		for (PlaylistItem<?> item : getPlaylistItems()) {
			item.terminate();
		}
		super.terminate();		
	}
	
	@Override
	public void runUpdate() {
		super.runUpdate();
		for (PlaylistItem<?> item : getPlaylistItems()) {
			item.runUpdate();
		}
	}

	/**
	 * Preloads all children load
	 */
	@Override
	public void preload(int order) {
		super.preload(order);

		// Children are preloaded with consecutive numbers starting from order.
		int i = order;
		for (PlaylistItem<?> item : getPlaylistItems()) {
			item.preload(i++);
		}
	}
	
	/**
	 * Checks if all children are loaded
	 */
	@Override
	public boolean isLoadingElementsFinished() {
		boolean complete = isLoadComplete();
		// Once all children report finished, the result is kept and they are not polled again
		// until a retry clears it.
		if (complete && !isLoadingChildrenFinished) {
			for (PlaylistItem<?> child : getPlaylistItems()) {
				if (!child.isLoadingElementsFinished()) {
					complete = false;
					break;
				}
			}
			
			isLoadingChildrenFinished = complete;
		}
		
		return complete;
	}
	
	IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();
	
	@Override
	public void resetFailedDownloads() {
		chidlrenRetry.resetFailedDownloads(getPlaylistItems());
	}
	
	/**
	 * Retries all children failed downloads
	 */
	@Override
	public boolean retryFailedDownloads() {
		if (chidlrenRetry.retryFailedDownloads(getPlaylistItems())) {
			// Retried downloads may be unfinished again, so the children must be rechecked.
			isLoadingChildrenFinished = false;
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if all dependent elements are completely loaded 
	 */
	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() && chidlrenRetry.isLoadChildrenComplete(getPlaylistItems());
	}
	
	/**
	 * Gets all loading elements to display to user
	 */
	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		for (PlaylistItem<?> child : getPlaylistItems()) {
			child.getLoadingElements(loadingList);
		}	
	}
	
	// ----------------------------------------------------------------------------------
	// getters
	
	public List<PlaylistItem<?>> getPlaylistItems() {
		// Returns a cached read-only view of the list, or an empty list when none is set.
		if (playlistItems != null) {
			if (immutablePlaylistItems == null)
				immutablePlaylistItems = Collections.unmodifiableList(playlistItems);
			return immutablePlaylistItems;
		} else {
			return Collections.emptyList();
		}
	}
	
	public String getPlaylistKey() {
		return playlistKey;
	}
	
	// ----------------------------------------------------------------------------------
	// updates processing
	/**
	 * Updates current playlist by all modified children from the old playlist
	 * depends on modified types of children in new playlist:
	 * 
	 * <ul>
     * <li>content modified - remove old and create new instead old </li>
     * <li>content unmodified but format changed - remove old and use the new one</li>
     * <li>format unmodified - keep the old one</li>
     * </ul>

	 * @param oldPlaylist - old playlist to update from
	 */
	public void mergeFromOld(PlaylistItemsModel oldPlaylist) {
		// The new list is edited in place. Each unmodified old item replaces the new item with the
		// same key at its position, so its loaded state carries over. Old items that changed or
		// disappeared are deactivated and terminated. New items without an unmodified match stay
		// as given. This list must be non-null here.
		if (oldPlaylist != null && oldPlaylist.playlistItems != null) {
			// map for all current elements - key to item
			Map<String, PlaylistItem<?>> newElements = new HashMap<>(playlistItems.size());

			// map for all unmodified old elements (target to keep)
			Map<String, PlaylistItem<?>> unmodifiedElements = new HashMap<>(oldPlaylist.playlistItems.size());

			// set for all modified elements - key
			Set<String> playlistModified = new HashSet<>();

			for (PlaylistItem<?> newItem : this.playlistItems) {
				// With duplicate keys the later item wins.
				newElements.put(newItem.getKey(), newItem);
			}

			for (PlaylistItem<?> oldItem : oldPlaylist.playlistItems) {
				PlaylistItem<?> newItem = newElements.get(oldItem.getKey());
				if (newItem != null) {
					if (!newItem.modified(oldItem)) {
						// old item is not modified
						unmodifiedElements.put(oldItem.getKey(), oldItem);
					} else if (newItem.contentModified(oldItem) || AppContext.TEST_FORCE_RELOAD_SCREEN) {
						// next will be initialized / loaded (so old one is removed)
						oldItem.deactivateUpdate();
						oldItem.terminate();
						playlistModified.add(newItem.getKey());
					} else {
						// same content but format modified
						oldItem.deactivateUpdate();
						oldItem.terminate();
						
						playlistModified.add(newItem.getKey());
					}
				} else {
					// old item is removed
					if (isLogDebug())
						logDebug("PLAYLIST item removed " + oldItem.getType() + " " + oldItem.getKey());
					oldItem.deactivateUpdate();
					oldItem.terminate();
				}
			}

			for (int i = 0; i < playlistItems.size(); i++) {
				PlaylistItem<?> mergedItem = playlistItems.get(i);
				PlaylistItem<?> oldItem = unmodifiedElements.get(mergedItem.getKey());
				if (oldItem != null) {
					// unmodified (old content and format) to set
					playlistItems.set(i, oldItem);
					if (isLogDebug()) {
						logDebug("PLAYLIST item unchanged " + oldItem.getType() + " " + oldItem.getKey());
					}
				} else {
					if (isLogDebug()) {
						if (playlistModified.contains(mergedItem.getKey()))
							logDebug("PLAYLIST item changed " + mergedItem.getType() + " " + mergedItem.getKey());
						else
							logDebug("PLAYLIST item added " + mergedItem.getType() + " " + mergedItem.getKey());
					}
				}
			}

		} else if (isLogDebug()) {
			for (int i = 0; i < playlistItems.size(); i++) {
				logDebug("PLAYLIST created " + playlistItems.get(i).getType() + " " + playlistItems.get(i).getKey());
			}
		}

		// Items may have been swapped, so the cached view is dropped and rebuilt on next access.
		immutablePlaylistItems = null;
	}

	public boolean modified(PlaylistItemsModel other) {
		if (this == other)
			return false;

		if (other != null) {
			if (!ObjectUtils.equals(playlistKey, other.playlistKey) || channelTime != other.channelTime)
				return true;
			
			// Items are compared by position, so a reordered playlist counts as modified.
			if (playlistItems.size() != other.playlistItems.size())
				return true;
			
			for (int i = 0; i < playlistItems.size(); i++) {
				PlaylistItem<?> thisItem = playlistItems.get(i);
				PlaylistItem<?> otherItem = other.playlistItems.get(i);
				if (thisItem.modified(otherItem))
					return true;
			}
			return false;
		} else {
			return true;
		}
	}

	public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
		for (PlaylistItem<?> item : getPlaylistItems()) {
			item.getDownloadStatus(downloadStatusSnapshot);
		}
	}

}
