package com.evbetia.player.app.api;

import com.evbetia.player.app.api.data.PlayerInfoData;

/**
 * A uniform API to access Player info from different properties
 * 
 */
public interface IPlayerApi {
	/**
	 * Returns a snapshot of player state for API clients.
	 */
	public PlayerInfoData getPlayerInfo();
}
