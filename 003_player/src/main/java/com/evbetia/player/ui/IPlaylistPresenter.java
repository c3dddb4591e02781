/*
 * Lets a playlist presenter receive playlist item trigger events.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.event.PlaylistItemTrigger;

public interface IPlaylistPresenter {

   public void onEvent( PlaylistItemTrigger event);
}
