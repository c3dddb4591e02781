package com.evbetia.player.model;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PlaylistItemRotator {
	 
	final long channelTime;
	final float channelTimeSlot;

	final int playlistIndex;
	final List<PlaylistItem<?>> playlistItems;

	PlaylistItemTrigger playlistItemTrigger = null;
	
	int currentItemIndex = -1;

	PlaylistItem<?> currentItem = null;
	boolean roundFinished = false;
	boolean skipped = false;
	
	long playlistTotalTime = 0;
	
	public PlaylistItemRotator(int index, PlaylistItemsModel model, long totalChannelTime) {
		playlistItems = model.getPlaylistItems();
		this.channelTime = model.getChannelTime();
		if (totalChannelTime > 0) {
			// This is the playlist's share of the total channel time, e.g. 10 of 40 minutes gives
			// 0.25. Without a positive total the playlist gets the whole slot.
			this.channelTimeSlot = (float)this.channelTime / totalChannelTime; 
		} else {
			this.channelTimeSlot = 1.0F;
		}
		this.playlistIndex = index;
	}

	public int getPlaylistIndex() {
		return playlistIndex;
	}
	
	public float getChannelTimeSlot() {
		return channelTimeSlot;
	}

	/**
	 * True while played time is at most this share, e.g. a total of 60000 ms at 0.25 allows up to
	 * 15000 ms.
	 */
	public boolean isTimeslotUnderrun(long totalTime) {
		return playlistTotalTime <= Math.ceil(totalTime * channelTimeSlot);
	}
	
	public void addPlayTime(long duration) {
		playlistTotalTime += duration;
	}

	public void setPlayTime(long playTime) {
		playlistTotalTime = playTime;
	}
	
	public void halvePlayTime() {
		playlistTotalTime = playlistTotalTime / 2;
	}

	public long getChannelTime() {
		return channelTime;
	}

	public long getTotalTime() {
		return playlistTotalTime;
	}
	
	/**
	 * Clears position and played time. The skipped flag and the trigger are kept.
	 */
	public void reset() {
		currentItemIndex = -1;
		playlistTotalTime = 0;
		currentItem = null;
		roundFinished = false;
	}
	
	/**
	 * Checks if item ready to play here 
	 * - finds next ready item in playlist (sets currentItemIndex)
	 * - sets round finished flag if during advancing the first item was passed
	 */
	public void nextItem() {
		int playlistSize = playlistItems.size();
		int newItemIndex = currentItemIndex + 1 >= playlistSize ? 0 : currentItemIndex + 1; 
		
		boolean hasItemToPlay = false;
		roundFinished = false;
		PlaylistItem<?> newItem = null;
		
		// A pending trigger plays its item ahead of the list without moving currentItemIndex, so
		// the regular order resumes where it left off.
		if (playlistItemTrigger != null && playlistItemTrigger.getPlaylistItem() != null && !playlistItemTrigger.isTriggered() && playlistSize > 0) {
			newItem = playlistItemTrigger.getPlaylistItem();
			// perform only allowance check of forced item - optional playlist element has checks to display
			if (newItem.isAllowedToPlay()) {
				playlistItemTrigger.setTriggered(true);
				currentItem = newItem;
				skipped = false;
				hasItemToPlay = true;
			} else {
				newItem = null;
			}
		}
		
		if (newItem == null) {
			// Scans at most one full lap from the next index. Reaching index 0 marks a finished
			// round, which also happens on the first call after reset.
			for (int i = 0; i < playlistSize; i++, newItemIndex++) {
				if (newItemIndex >= playlistSize)
					newItemIndex = 0;
				if (newItemIndex == 0)
					roundFinished = true;

				// perform check of each elements play time (not only of the optional element);
				// an item that plays only on its event is left to the trigger above
				newItem = playlistItems.get(newItemIndex);
				if (newItem.isAllowedToPlay() && !Boolean.TRUE.equals(newItem.playOonlyOnEvent)) {
					hasItemToPlay = true;
					break;
				}
			}

			currentItemIndex = hasItemToPlay ? newItemIndex : -1;
			if (currentItemIndex >= 0) {
				currentItem = playlistItems.get(currentItemIndex);
				skipped = false;
			}
		}

		// An empty playlist, or one with no allowed item, leaves no current item and marks it
		// skipped.
		if (!hasItemToPlay) {
			currentItem = null;
			skipped = true;
		}
	}
	
	public boolean seekTo(String playlistKey, String itemKey) {
		int playlistSize = playlistItems.size();
		for(int i = 0; i < playlistSize; i++) {
			PlaylistItem<?> item = playlistItems.get(i);
			if (StringUtils.equals(playlistKey, item.getPlaylistKey()) && StringUtils.equals(itemKey, item.getKey())) {
				// item found set currentItemIndex before (to let nextItem() start from item index)
				currentItemIndex = i - 1;
				// For the first item this wraps to the last index, so the next advance also
				// reports a finished round.
				if (currentItemIndex < 0) {
					currentItemIndex = playlistSize - 1;
				}
				return true;
			}
		}
		// If no item matches, the position is left unchanged.
		return false;
	}
	
	public int getItemIndex() {
		return currentItemIndex;
	}

	public PlaylistItem<?> getItem() {
		return currentItem;
	}

	public boolean isRoundFinished() {
		return roundFinished;
	}
	
	public boolean isSkipped() {
		return skipped;
	}

	public PlaylistItemTrigger getPlaylistItemTrigger() {
		return playlistItemTrigger;
	}

	public void setPlaylistItemTrigger(PlaylistItemTrigger playlistItemTrigger) {
		this.playlistItemTrigger = playlistItemTrigger;
	}
	
	
}
