package com.evbetia.collector.data;

/**
 * Player state change, parsed from rows of type 'u'. The state values are the PLAYER_STATUS
 * constants below.
 */
public interface IMonitorPlayerUpdate  extends IReportEntry {
	
	/**
	 * These are the values returned by getPlayerState.
	 */
	String PLAYER_STATUS_STARTED = "started";
	String PLAYER_STATUS_STOPPED = "stopped";
	String PLAYER_STATUS_ERROR = "error";
	
	String MONITOR_REQUEST_INFO = "monitor.info.request";

	/**
	 * The hardware serial number of the device. If it's not possible to get this number, the player itself generates
	 * device ID with the first 4 characters of the network MAC-address + dash + Timestamp. For example: 3658-18950045
	 * @return player hardware number
	 */
	String getPlayerId();
	/**
	 * Displays name of the player.
	 * If the provided name is empty or not set - device ID should be used.
	 * @return player name
	 */
	String getPlayerName();
	
	/**
	 * A unique screen identifier
	 * @return screen key
	 */
	String getScreenKey();
	/**
	 * Internal device ip addresses with ports. Ipv6 is supported. Examples: 192.168.7.22, 192.168.7.22:1245, 172.10.2.22:8080, fe80::bc0a:a435:5ca9:ff2f
	 * @return internal device address
	 */
	String getInternalAddress();

	/**
	 * The filed indicates that the player was started/stopped. Possible values: "started", "stopped", "error"
	 * @return player state
	 */
	String getPlayerState();

	
}
