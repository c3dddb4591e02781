/*
 * Callbacks through which a listener follows playback: a screen starting, a playlist finishing a
 * round, and an item starting, started or completing. Each callback is given the presenters
 * involved.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

public interface IPlayListener {

	void onScreenStart(ScreenPresenter screenPresenter);
	
	void onPlayListRoundComplete( PlaylistPresenter playlistPresenter);
	
	void onItemStarted( ScreenPresenter screenPresenter, PlaylistPresenter playlistPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter);
	
	void onItemStarting( ScreenPresenter screenPresenter, PlaylistPresenter playlistPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter);
	
	void onItemCompleting( ScreenPresenter screenPresenter, PlaylistPresenter playlistPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> completingPresenter);

}
