/*
 * Central point for creating report records and a media report parser, each new on every call and
 * returned through its interface so callers need not name the concrete classes.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntryParser;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.collector.data.MediaReportEntryParser;

public class ReportEntryFactory {
	
	public IMediaReportEntry createMediaEntry() {
		return new MediaReportEntry();
	}
	
	public IMediaReportEntry createMediaEntry(String screenKey, String mainPlaylistKey, String playlistKey, String compositeMediaKey, String mediaKey, int width, int height, long displayTime, int count) {
		return new MediaReportEntry(screenKey, mainPlaylistKey,playlistKey, compositeMediaKey, mediaKey, width, height, displayTime, count);
	}
	
	
	/**
	 * Stamps the header with the current time and the default time zone id, whereas createHeader
	 * leaves those unset for filling by parsing.
	 */
	public IReportHeader createHeaderEntry(String reporterId) {
		return new ReportHeader(reporterId);
	}
	
	public IReportHeader createHeader() {
		return new ReportHeader();
	}
	
	public IMonitorPlayerUpdate createPlayerUpdate() {
		return new MonitorPlayerUpdate();
	}
	
	public IMonitorPlayerInfo createPlayerInfo() {
		return new MonitorPlayerInfo();
	}
	
	public IReportEntryParser createMediaReportParser() {
		return new MediaReportEntryParser();
	}
	
	/**
	 * Single shared instance created when the class loads; getDefault returns it every time.
	 */
	private static ReportEntryFactory defaultFactory = new ReportEntryFactory();
	
	public static ReportEntryFactory getDefault() {
		return defaultFactory;
	}
	
}
