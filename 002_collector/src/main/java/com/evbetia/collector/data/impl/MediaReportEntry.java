/*
 * Media play record for one key (screen, playlists, creative, media, size) with summed play
 * duration and count and the latest report time. Entries are written as semicolon-separated rows
 * by writeReportEntry and refilled in place by parseReportEntry through init, which reuses the
 * existing key object. Because cloneEntry is a shallow Object.clone, a clone shares its key, so
 * unshareKey must be called before either copy is re-initialized. Equality covers the key, times,
 * counts, origin version and type, while hashCode uses only the key, so equal entries always hash
 * alike.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

public class MediaReportEntry implements Serializable, IMediaReportEntry, Cloneable {

	public static final char REPORT_TYPE_ID_MEDIA = 'm';
	
	public static final long serialVersionUID = 1L;

	/**
	 * Version of the row this entry was built from; set to the parsed version by parseReportEntry,
	 * otherwise 1.
	 */
	long originVersion = 1L;

	MediaReportEntryKey key;
	long playDuration;
	long playCount;
	long reportTime;
	
	boolean isInitialized;

	public MediaReportEntry() {
		isInitialized = false;
	}
	
	protected MediaReportEntry(MediaReportEntryKey key, long playDuration, long playCount, long reportTime) {
		this.key = key;			
		this.playDuration = playDuration;
		this.playCount = playCount;
		this.reportTime = reportTime;
		
		isInitialized = true;
	}
	
	public MediaReportEntry(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey,
			long playDuration, long playCount) {
		// An entry without media details gets a null media key and zero width and height, which
		// the key stores as "-".
		this(new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, null, 0, 0),
			 playDuration, playCount, getNowTimestamp());
		originVersion = getReportVersion();
	}
	
	public MediaReportEntry(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey,
			String mediaKey, int width, int height, long playDuration, long playCount) {
		this(new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, width, height),
			 playDuration, playCount, getNowTimestamp());
		originVersion = getReportVersion();
	}
	
	protected void init(long reportTime, MediaReportEntryKey key, long playDuration, long playCount) {
		
		this.key = key;			
		this.playDuration = playDuration;
		this.playCount = playCount;
		this.reportTime = reportTime;
		
		isInitialized = true;
		
	}
	
	@Override
	public void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey,
			long playDuration, long playCount) {
		
		// Reuses the existing key object when present, so any clone still sharing it sees the new
		// values unless unshareKey was called.
		if (key == null) {
			key = new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, null, 0, 0);
		} else {
			key.init(screenKey, mainPlaylistKey, playlistKey, creativeKey, null, 0, 0);
		}
		
		init(reportTime, key, playDuration, playCount);
	}
	
	@Override
	public void init(long reportTime, String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey,
			String mediaKey, int width, int height, long playDuration, long playCount) {
		
		if (key == null) {
			key = new MediaReportEntryKey(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, width, height);
		} else {
			key.init(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, width, height);
		}
		
		init(reportTime, key, playDuration, playCount);
	}
	
	protected static long getNowTimestamp() {
		return System.currentTimeMillis();
	}

	@Override
	public IMediaReportEntryKey getKey() {
		return key;
	}

	@Override
	public void unshareKey() {
		// Replaces the key with a fresh copy, detaching it from clones made by cloneEntry.
		key = key != null ? (MediaReportEntryKey) key.cloneKey() : null;		
	}
	
	@Override
	public void add(IMediaReportEntry addEntry) {
		
		// Keys must match exactly; counts and durations are summed, e.g. 3 plays of 40 plus 2
		// plays of 25 give 5 plays of 65, and the later report time is kept.
		if (!addEntry.getKey().equals(getKey())) {
			throw new RuntimeException("etnry key does not match");
		}
		
		playCount += addEntry.getPlayCount();
		playDuration += addEntry.getPlayDuration();
		if (reportTime < addEntry.getReportTime()) {
			reportTime = addEntry.getReportTime();
		}
	}
	
	@Override
	public long getReportVersion() {
		return 1L;
	}

	@Override
	public long getReportOriginVersion() {
		return originVersion ;
	}	
	
	@Override
	public char getReportTypeId() {
		return REPORT_TYPE_ID_MEDIA;
	}
	
	@Override
	public int hashCode() {
		// Built only from the key, so it stays consistent with equals, which also requires equal
		// keys.
		return getKey().hashCode();
	}
	
	@Override
	public long getPlayDuration() {
		return playDuration;
	}

	@Override
	public long getPlayCount() {
		return playCount;
	}

	@Override
	public long getReportTime() {
		return reportTime;
	}

	@Override
	public void writeReportEntry(PrintWriter out) {
		
		// Row layout: type, version, report time, screen, main playlist, playlist, creative,
		// media, width, height, duration, count, each followed by ';', then a newline;
		// parseReportEntry reads the columns after the version in this order.
		out.print(getReportTypeId());
		out.print(';');
		out.print(getReportVersion());
		out.print(';');
		
		out.print(reportTime);
		out.print(';');
		out.print(key.screenKey);
		out.print(';');
		out.print(key.mainPlaylistKey);
		out.print(';');
		out.print(key.playlistKey);
		out.print(';');
		out.print(key.creativeKey);
		out.print(';');
		out.print(key.mediaKey);
		out.print(';');
		out.print(key.width);
		out.print(';');
		out.print(key.height);
		out.print(';');
		
		out.print(playDuration);
		out.print(';');
		out.print(playCount);
		out.print(';');
		
		out.print('\n');
		
	}	

	@Override
	public void parseReportEntry(long version, char reportTypeId, RowTokenizer tokenizer) throws IOException {

		// Recorded before the checks, so a rejected row still leaves its version here.
		originVersion = version;
		
		if (reportTypeId != getReportTypeId()) {
			throw new IOException("report type id mismatch, expected 'm' got '" + reportTypeId + "'");
		}
		
		// Rows from newer versions than 1 are refused.
		if (version > getReportVersion()) {
			throw new IOException("report version can not be greater than parsing instance version");
		}
		
		init(tokenizer.nextLongColumn(),
		     tokenizer.nextStringColumn(),
		     tokenizer.nextStringColumn(),
		     tokenizer.nextStringColumn(),
		     tokenizer.nextStringColumn(),
		     tokenizer.nextStringColumn(),
		     tokenizer.nextIntColumn(),
		     tokenizer.nextIntColumn(),
		     tokenizer.nextLongColumn(),
		     tokenizer.nextLongColumn());
		
	}
	
	protected boolean superEquals(IMediaReportEntry om) {
		
		if (!key.equals(om.getKey())) {
			return false;
		}
		
		// Every field is compared, so two entries whose sums match but whose report times or
		// origin versions differ are unequal.
		return 
			 (reportTime == om.getReportTime()) &&
			 (playCount == om.getPlayCount()) &&
			 (playDuration == om.getPlayDuration()) &&
			 (originVersion == om.getReportOriginVersion()) &&
			 (getReportTypeId() == om.getReportTypeId());
			
	}
	
	@Override
	public boolean equals(Object o) {

		if ((o == null) || (o.getClass() != getClass())) {
			return false;
		}
		
		return o == this ? true : superEquals((MediaReportEntry) o);
	}
	
	@Override
	public String toString() {
		
		StringWriter w = new StringWriter();
		w.write(getClass().getName());
		w.write("{");
		writeReportEntry(new PrintWriter(w));
		w.write("}");
		
		// Newlines are replaced so the row form fits on one line.
		return w.toString().replace('\n', ' ');
	}

	@Override
	public IMediaReportEntry cloneEntry() {
		try {
			return (IMediaReportEntry) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException();
		}
	}

}
