/*
 * Extends a player update record with six columns describing the device, operating system and
 * player software, under report type 'i'. Writing emits the superclass columns first and then
 * these six, and parsing lets the superclass check the version and read its columns before reading
 * the six in the same order, so writer and parser must change together. Equality covers the
 * inherited fields plus the six extra ones, while nonUpdateEquals compares only the extra ones,
 * which lets a caller see whether anything beyond the update fields differs.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class MonitorPlayerInfo extends MonitorPlayerUpdate implements IMonitorPlayerInfo, Cloneable {
	/**
	 * Type id written as the first column of each row from this class and returned by
	 * getReportTypeId, which the superclass parse compares against.
	 */
	public static final char REPORT_TYPE_ID_MONITOR_INFO = 'i';

	String deviceName;
	String osName;
	String osVersion;
	String playerVersion;
	String playerBrand;
	String playerType;
	
	@Override
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	@Override
	public String getOsName() {
		return osName;
	}
	public void setOsName(String osName) {
		this.osName = osName;
	}
	@Override
	public String getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	@Override
	public String getPlayerVersion() {
		return playerVersion;
	}
	public void setPlayerVersion(String playerVersion) {
		this.playerVersion = playerVersion;
	}
	@Override
	public String getPlayerBrand() {
		return playerBrand;
	}
	public void setPlayerBrand(String playerBrand) {
		this.playerBrand = playerBrand;
	}
	@Override
	public String getPlayerType() {
		return playerType;
	}
	public void setPlayerType(String playerType) {
		this.playerType = playerType;
	}
	public MonitorPlayerInfo() {
	}
	
	public MonitorPlayerInfo(String playerId, String playerName, String screenKey, String deviceName, String osName, String osVersion,
			String playerVersion, String playerBrand, String playerType, String internalAddress, String playerState) {
		init(playerId, playerName, screenKey, deviceName, osName,
				osVersion, playerVersion, playerBrand, playerType, internalAddress, playerState);
	}

	/**
	 * The five inherited fields go through the superclass init and then the six own fields are
	 * set; any argument may be null.
	 */
	public void init(String playerId, String playerName, String screenKey,
			String deviceName, String osName, String osVersion,
			String playerVersion, String playerBrand, String playerType, String internalAddress, String playerState) {
		super.init(playerId, playerName, screenKey, internalAddress, playerState);
		this.deviceName = deviceName;
		this.osName=osName;
		this.osVersion=osVersion;
		this.playerVersion=playerVersion;
		this.playerBrand=playerBrand;
		this.playerType=playerType;
	}
	
	@Override
	public boolean equals(Object o) {
		// For null, another runtime class or the same instance this yields this==o, so an info
		// never equals a plain update even when all shared fields match.
		if(o==null || !getClass().equals(o.getClass()) || o==this) return this==o;
		return fieldEqual((MonitorPlayerInfo)o);
	}

	protected boolean fieldEqual(MonitorPlayerInfo o) {
		return super.fieldEqual(o) && nonUpdateEquals(o);
	}
	
	@Override
	public boolean nonUpdateEquals(IMonitorPlayerInfo o) {
		return StringUtils.equals(deviceName, o.getDeviceName()) &&
				StringUtils.equals(osName, o.getOsName()) &&
				StringUtils.equals(osVersion, o.getOsVersion()) &&
				StringUtils.equals(playerVersion, o.getPlayerVersion())&&
				StringUtils.equals(playerBrand, o.getPlayerBrand())&&
				StringUtils.equals(playerType, o.getPlayerType());
	}
	@Override
	public void setOriginVersion(long originVersion) {
		this.originVersion = originVersion;
	}
	
	@Override
	public void writeReportEntry(PrintWriter out) {
		// The row has 13 semicolon-terminated columns: the superclass's seven (type id, version,
		// id, name, screen key, address, encoded state), then these six; a null field here is
		// printed by PrintWriter as the text null.
		super.writeEntryData(out);
		out.print(getDeviceName());
		out.print(';');
		out.print(getOsName());
		out.print(';');
		out.print(getOsVersion());
		out.print(';');
		out.print(getPlayerVersion());
		out.print(';');
		out.print(getPlayerBrand());
		out.print(';');
		out.print(getPlayerType());
		out.print(';');
		out.print('\n');
	}
	
	@Override
	public void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException  {
		// The superclass checks the version and reads the shared columns; the six reads below must
		// follow in the order writeReportEntry prints them.
		super.parseReportEntry(version, REPORT_TYPE_ID_MONITOR_INFO, tokenizer);
		setDeviceName(tokenizer.nextStringColumn());
		setOsName(tokenizer.nextStringColumn());
		setOsVersion(tokenizer.nextStringColumn());
		setPlayerVersion(tokenizer.nextStringColumn());
		setPlayerBrand(tokenizer.nextStringColumn());
		setPlayerType(tokenizer.nextStringColumn());
	}
	
	@Override
	public String toString() {
		StringWriter w=new StringWriter();
		w.write(getClass().getName());
		w.write("{");
		writeReportEntry(new PrintWriter(w));
		w.write("}");
		// The newline that ends the row is turned into a space so the text stays on one line.
		return w.toString().replace('\n', ' ');
	}
	
	@Override
	public char getReportTypeId() {
		return REPORT_TYPE_ID_MONITOR_INFO;
	}
}
