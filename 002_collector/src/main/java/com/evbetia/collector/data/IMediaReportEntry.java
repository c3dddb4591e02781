/*
 * Media play record: a key plus play duration, play count and report time, which can be summed
 * with add, written as a report row, refilled by init and copied by cloneEntry.
 */
package com.evbetia.collector.data;

import java.io.PrintWriter;

public interface IMediaReportEntry extends IReportEntry {

	public IMediaReportEntryKey getKey();
	public long getPlayDuration();
	public long getPlayCount();
	public long getReportTime();
	
	/**
	 * Gives this entry its own copy of the key, so later init calls leave a clone's key untouched.
	 */
	public void unshareKey();
	
	public void add(IMediaReportEntry addEntry);
	
	public boolean equals(Object o);
	public int hashCode();
	
	public void writeReportEntry(PrintWriter out);	
	
	public void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, int width, int height, long playDuration, long playCount);
	public void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, long playDuration, long playCount);
	
	public IMediaReportEntry cloneEntry();
	
}
