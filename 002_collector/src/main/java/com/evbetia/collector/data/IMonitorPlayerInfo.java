package com.evbetia.collector.data;

/**
 * Full player description, parsed from rows of type 'i'. It adds device, OS and player details to
 * the update fields.
 */
public interface IMonitorPlayerInfo extends IReportEntry, IMonitorPlayerUpdate {
	
	/**
	 * Short device name provided by the player e.g "192.168.7.22" or "My TV".
	 * @return short device name
	 */
	String getDeviceName();

	/**
	 * Name of the operation system. 
	 * Examples: Windows, Windows Mobile, Android, WebOS, MacOSX, WebOS, Linux / ChromeOS, iOS, BlackBerry, BlackBerry Tablet OS.
	 * @return Operation system name
	 */
	String getOsName();
	/**
	 * Verion of the operation system. 
	 * @return Operation system version
	 */
	String getOsVersion();

	/**
	 * Software version. Brief player version. Examples: "2.0.1", "2.0.1.8"
	 *  @return player version
	 */
	String getPlayerVersion();
	/**
	 * Player brand name. Provided by distributor. 
	 * @return player brand name
	 */
	String getPlayerBrand();
	/**
	 * Examples: HTML5, Native Player, Unknown, Star.
	 * @return player type
	 */
	String getPlayerType();

	boolean nonUpdateEquals(IMonitorPlayerInfo om);
	
}
