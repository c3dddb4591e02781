/*
 * Holds the player status values exchanged through the API. Every field is a public String, so
 * AutoFieldMap includes each one in its list and map forms. Defaults are "NA" except
 * playerStatusBgColor, which starts as "red".
 */
package com.evbetia.player.app.api.data;

/**
 * Player info API data, either as named fields or as a list
 */
public class PlayerInfoData extends AutoFieldMap {
	public String status = "NA";	
	public String playerStatus = "NA";
	public String playerStatusColor = "NA";
	public String playerStatusBgColor = "red";
	
	public String screenKey = "NA";
	public String playlistItemLabel = "NA";
	public String playlistItemKey = "NA";
	public String playlistKey = "NA";
	
	public String lastDowntime = "NA";
	public String lastConnection = "NA";	
	public String lastUpdate = "NA";
	
	public String playerName = "NA";
	public String playerId = "NA";
	public String deviceName = "NA";
	public String deviceOs = "NA";
	public String playerVersion = "NA";
	public String networkAddress = "NA";
	public String deviceTime = "NA";
}
