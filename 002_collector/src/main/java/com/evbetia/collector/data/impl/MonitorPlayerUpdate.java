/*
 * Holds one player status record with five text fields and converts it to and from a
 * semicolon-separated report row of type 'u'. writeEntryData emits the type id, the format version
 * and the fields, subclasses append their own columns after it, and writeReportEntry ends the row
 * with a newline. parseReportEntry goes the other way, checking type and version before reading
 * columns. originVersion records the version a row was parsed from and starts at the current
 * version 2 for records built in memory.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class MonitorPlayerUpdate implements IMonitorPlayerUpdate, Cloneable {
	public static final long serialVersionUID = 2;
	public static final char REPORT_TYPE_ID_MONITOR_UPDATE = 'u';

	String playerId;
	String playerName;
	String screenKey;
	String internalAddress;
	String playerState;
	
	@Override
	public String getPlayerId() {
		return playerId;
	}
	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}
	@Override
	public String getPlayerName() {
		return playerName;
	}
	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}
	@Override
	public String getScreenKey() {
		return screenKey;
	}
	
	public void setScreenKey(String screenKey) {
		this.screenKey = screenKey;
	}
	@Override
	public String getInternalAddress() {
		return internalAddress;
	}
	public void setInternalAddress(String internalAddress) {
		this.internalAddress = internalAddress;
	}
	@Override
	public String getPlayerState() {
		return playerState;
	}
	
	public void setPlayerState(String playerState) {
		this.playerState = playerState;
	}

	public MonitorPlayerUpdate() {

	}
	public MonitorPlayerUpdate(String playerId, String playerName, String screenKey,
			 String internalAddress, String playerState) {
		init(playerId, playerName, screenKey, internalAddress, playerState);
	}

	public void init(String playerId, String playerName, String screenKey,
			String internalAddress, String playerState) {
		this.playerId = playerId;
		this.playerName = playerName;
		this.screenKey = screenKey;
		this.internalAddress = internalAddress;
		this.playerState = playerState;
	}
	@Override
	public boolean equals(Object o) {
		// For null, another runtime class or the same instance this yields this==o; only objects
		// of exactly the same class reach the field comparison.
		if(o==null || !getClass().equals(o.getClass()) || o==this) return this==o;
		return fieldEqual((MonitorPlayerUpdate)o);
	}
	protected boolean fieldEqual(MonitorPlayerUpdate o) {
		return StringUtils.equals(playerId, o.playerId) &&
				StringUtils.equals(playerName, o.playerName) &&
				StringUtils.equals(screenKey, o.screenKey) &&
				StringUtils.equals(internalAddress, o.internalAddress) &&
				StringUtils.equals(playerState, o.playerState);
	}
	
	@Override
	public int hashCode() {
		// XOR of the five field hashes with null counted as 0; it uses the same fields as
		// fieldEqual, so equal records get equal hashes.
		return hashCode(playerId)^hashCode(playerName)^hashCode(screenKey)^hashCode(internalAddress)^hashCode(playerState);
	}
	
	private int hashCode(String s) {
		return s!=null ? s.hashCode() : 0;
	}
	public void setOriginVersion(long originVersion) {
		this.originVersion = originVersion;
	}
	/**
	 * Format version of the row this object came from; parseReportEntry overwrites it, and it
	 * decides whether a state column is read.
	 */
	long originVersion=2;

	protected void writeEntryData(PrintWriter out) {
		// Columns are type id, version, id, name, screen key and address, each followed by ';';
		// any null among these prints as the text null, and only the state maps null to an empty
		// column.
		out.print(getReportTypeId());
		out.print(';');
		out.print(getReportVersion());
		out.print(';');
		out.print(getPlayerId());
		out.print(';');
		out.print(getPlayerName());
		out.print(';');
		out.print(getScreenKey());
		out.print(';');
		out.print(getInternalAddress());
		out.print(';');
		// Base64 keeps a ';' or newline inside the state from breaking the row. A null playerState
		// is written as an empty column.
		out.print(new String(Base64.encodeBase64(StringUtils.defaultString(getPlayerState()).getBytes())));
		out.print(';');
	}
	
	@Override
	public void writeReportEntry(PrintWriter out) {
		writeEntryData(out);
		out.print('\n');
	}
	@Override
	public void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException {
		// Stored before the checks, so a rejected row still leaves its version here.
		originVersion = version;
		if(reportTypeId != getReportTypeId()) {
			throw new IOException("report type id mismatch, expected '"+getReportTypeId()+"' got '"+reportTypeId+"'");
		}
		// Rows newer than 2 are rejected, while older rows parse with fewer columns; a version 1
		// row supplies four columns and leaves the state null.
		if(version>getReportVersion()) {
			throw new IOException("report version can not be greater than parsing instance version");
		}
		// the Base64 player state column is only present from version 2 on
		init(tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), tokenizer.nextStringColumn(), originVersion>1?new String(Base64.decodeBase64(tokenizer.nextStringColumn().getBytes())):null);
	}

	@Override
	public String toString() {
		StringWriter w=new StringWriter();
		w.write(getClass().getName());
		w.write("{");
		writeReportEntry(new PrintWriter(w));
		w.write("}");
		return w.toString().replace('\n', ' ');
	}

	@Override
	public char getReportTypeId() {
		return REPORT_TYPE_ID_MONITOR_UPDATE;
	}
	
	@Override
	public long getReportOriginVersion() {
		return originVersion;
	}
	
	@Override
	public long getReportVersion() {
		// Version this class writes and the highest it accepts when parsing.
		return 2;
	}
}
