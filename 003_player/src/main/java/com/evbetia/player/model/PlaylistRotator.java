/*
 * Picks which playlist channel supplies the next item when several playlists share a screen. Each
 * PlaylistItemRotator wraps one PlaylistItemsModel with its share of the total channel time;
 * nextItem takes the first channel in list order whose timeslot is underrun for the current
 * totalPlayTime, falling back to the first playlist. Callers report played durations through
 * addPlayTime, which updates both the overall and the per-channel totals. With a single playlist
 * the first rotator is always used and totalChannelTime stays 0.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistRotator {

    /**
     * Milliseconds, taken from the model at construction.
     */
    final long breakpointInterval;
    /**
     * Sum of all channel times; only computed when there is more than one playlist, otherwise 0.
     */
    final long totalChannelTime;

    List<PlaylistItemRotator> items = new ArrayList<PlaylistItemRotator>();
    PlaylistItemRotator currentItem;

    /**
     * Set only when the current item comes from the first playlist and that rotator reports its
     * round finished.
     */
    boolean roundFinished = false;
    long totalPlayTime = 0;

    private PlaylistItemTrigger playlistItemTrigger = null;

    public PlaylistRotator(PlaylistModel playlists) {
        breakpointInterval = playlists.getBreakpointInterval();
        long totalChannelTime = 0;
        // One playlist or none leaves the total at 0.
        if (playlists.getPlaylists().size() > 1) {
            for (PlaylistItemsModel listModel : playlists.getPlaylists())
                totalChannelTime += listModel.getChannelTime();
        }
        this.totalChannelTime = totalChannelTime;
        List<PlaylistItemsModel> playlistList = playlists.getPlaylists();
        for (int i = 0; i < playlistList.size(); i++) {
            PlaylistItemsModel listModel = playlistList.get(i);
            // Each rotator receives its playlist's position in the list and the shared total.
            PlaylistItemRotator item = new PlaylistItemRotator(i, listModel, totalChannelTime);
            items.add(item);
        }
    }

    public void reset() {
        roundFinished = false;
        totalPlayTime = 0;
        currentItem = null;
        for (PlaylistItemRotator item : items)
            item.reset();
    }

    public long getTotalPlayTime() {
        return totalPlayTime;
    }

    public long getTotalChannelTime() {
        return totalChannelTime;
    }

    public void nextItem() {
        // skip slide from channels whose timeslot is not underrun yet
        roundFinished = false;

        PlaylistItemRotator nextItem = null;
        if (items.size() > 1) {
            for (PlaylistItemRotator item : items) {
                if (item.isTimeslotUnderrun(totalPlayTime)) {
                    // The skipped flag is read before advancing the rotator.
                    boolean skipped = item.isSkipped();
                    item.nextItem();
                    if (item.getItem() != null) {
                        nextItem = item;
                        if (skipped) {
                            // Example: with totalPlayTime 600000 and a channel time slot of 0.25,
                            // the rotator's play time is set to 150000.
                            long time = (long)(totalPlayTime * item.getChannelTimeSlot()); // give previously skipped items equal chance
                            item.setPlayTime(time);
                        }
                        break;
                    }
                }
            }

            if (nextItem == null) { // fall back to the first playlist
                nextItem = items.get(0);
                nextItem.nextItem();
            }
        }
        else {
            nextItem = items.get(0);
            nextItem.nextItem();
        }

        currentItem = nextItem;
        // Round completion is tracked only through the first playlist.
        if (currentItem == items.get(0)) {
            roundFinished = currentItem.isRoundFinished();
        }
    }

    // positions the rotator holding the given item and makes it current
    public boolean seekTo(String playlistKey, String itemKey) {
        for (PlaylistItemRotator item : items) {
            boolean result = item.seekTo(playlistKey, itemKey);
            if (result) {
                currentItem = item;
                return true;
            }
        }
        return false;
    }

    public PlaylistItem<?> getItem() {
        return currentItem != null ? currentItem.getItem() : null;
    }

    public PlaylistItemRotator getItemRotator() {
        return currentItem;
    }

    public void addPlayTime(long duration, PlaylistItemRotator item) {
        // The limit is 43200000 ms; halving every total keeps the channels' ratios while bounding
        // their growth, and happens before the new duration is added.
        if (totalPlayTime > 12 * 60 * 60_000L) { // halve accumulated times after 12 hours of play
            halvePlayTime();
        }
        totalPlayTime += duration;
        // A null rotator only adds the duration to the overall total.
        if (item != null)
            item.addPlayTime(duration);
    }

    public void halvePlayTime() {
        totalPlayTime /= 2;
        for (PlaylistItemRotator item : items)
            item.halvePlayTime();
    }

    public boolean isRoundFinished() {
        return roundFinished;
    }

    public long getBreakpointInterval() {
        return breakpointInterval;
    }

    public List<PlaylistItemRotator> getRotatorItems() {
        // The list is read-only, but the rotators in it are the live ones.
        return Collections.unmodifiableList(items);
    }

    public PlaylistItemTrigger getPlaylistItemTrigger() {
        return playlistItemTrigger;
    }

    public void setPlaylistItemTrigger(PlaylistItemTrigger playlistItemTrigger) {
        this.playlistItemTrigger = playlistItemTrigger;
        // The trigger is handed to every child rotator as well.
        for (PlaylistItemRotator item : items)
            item.setPlaylistItemTrigger(playlistItemTrigger);
    }

}
