/*
 * Counts playback events: screens started, playlist rounds completed and items started, each
 * readable through a getter. The completing and starting hooks do nothing. The counters are plain
 * ints with no synchronization.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

public class PlayListener implements IPlayListener {
    int screenCount;
    int mainPlaylistRoundCount;
    int mainPlaylistItemCount;

    @Override
    public void onItemCompleting(ScreenPresenter screen, PlaylistPresenter playlist, PlaylistItemPresenter<? extends PlaylistItem<?>> item) {

    }

    @Override
    public void onItemStarted(ScreenPresenter screen, PlaylistPresenter playlist, PlaylistItemPresenter<? extends PlaylistItem<?>> item) {
        // Incremented for every started item, whatever screen or playlist argument comes with it.
        mainPlaylistItemCount++;
    }

    @Override
    public void onItemStarting(ScreenPresenter screen, PlaylistPresenter playlist, PlaylistItemPresenter<? extends PlaylistItem<?>> item) {

    }

    @Override
    public void onPlayListRoundComplete(PlaylistPresenter playlist) {
        // Counts each completed round of any playlist passed in, since the argument is not
        // checked.
        mainPlaylistRoundCount++;
    }

    @Override
    public void onScreenStart(ScreenPresenter screen) {
        screenCount++;
    }

    public int getScreenCount() {
        return screenCount;
    }

    public int getMainPlaylistRoundCount() {
        return mainPlaylistRoundCount;
    }

    public int getMainPlaylistItemCount() {
        return mainPlaylistItemCount;
    }
}
