/*
 * Identity of a media play record, compared field by field with a hash computed once in init and
 * cached. A playlist key that is null or equal to the main playlist key, and a null media key, are
 * stored as "-", so such inputs produce equal keys with equal hashes. The hash XORs the string
 * hashes with width and height, and superEquals rejects on hash mismatch before comparing fields.
 * Calling init again recomputes the cached hash, so a key must not be refilled while it sits in a
 * hash-based collection.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.util.StringUtil;

import java.io.Serializable;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class MediaReportEntryKey implements IMediaReportEntryKey, Cloneable, Serializable {

	protected static final long serialVersionUID = 1L;

	String screenKey;
	String mainPlaylistKey;
	String playlistKey;
	String creativeKey;
	String mediaKey;
	
	int width;
	int height;
	
	/**
	 * Cached result of init; only valid because every field change goes through init.
	 */
	int hashCode;

	@Override
	public String getScreenKey() {
		return screenKey;
	}

	@Override
	public String getMainPlaylistKey() {
		return mainPlaylistKey;
	}

	@Override
	public String getPlaylistKey() {
		return playlistKey;
	}

	@Override
	public String getCreativeKey() {
		return creativeKey;
	}

	@Override
	public String getMediaKey() {
		return mediaKey;
	}
	
	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	public MediaReportEntryKey(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey,
			int width, int height) {
		init(screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, width, height);
	}
	
	/**
	 * Hash of the "-" placeholder, so a stored "-" and a replaced null or duplicate playlist hash
	 * identically.
	 */
	static int EMPTY_HASH = "-".hashCode();
	
	public static int hashCode(String cSeq) {
	    // Any non-null argument returns String.hashCode; a null argument fails with
	    // NullPointerException at cSeq.length(), so screen, main playlist and creative keys must
	    // be non-null in init.
	    if (cSeq instanceof String) 
	        return cSeq.hashCode(); 
	    int h = 0; 
	    for (int i = 0; i < cSeq.length(); i++) {
	    	h = 31* h + cSeq.charAt(i);
	    }
	    return h;
	}
	
	@Override
	public void init(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, int width, int height) {
		
		this.screenKey = screenKey;
		this.mainPlaylistKey = mainPlaylistKey;
		this.creativeKey = creativeKey;
		this.width = width;
		this.height = height;
		
		// XOR makes the hash independent of field order, e.g. width 1920 with height 1080 hashes
		// the same as the reverse; equals still tells them apart.
		hashCode = (hashCode(screenKey) ^
                    hashCode(mainPlaylistKey) ^ 
				    hashCode(creativeKey) ^
				    width ^ 
				    height);
		
		// Main "P1" with playlist "P1" or null stores "-", so those keys compare equal; reading a
		// written "-" back keeps "-", so keys round-trip unchanged.
		if (StringUtils.equals(mainPlaylistKey, playlistKey) || (playlistKey == null)) {
			// replace LC with dash for memory economy
			this.playlistKey = "-";
			hashCode ^= EMPTY_HASH;
		} else {
			this.playlistKey = playlistKey;
			hashCode ^= hashCode(this.playlistKey);
		}
		
		// A null media key becomes "-" so written rows and comparisons never carry null here.
		if (mediaKey == null) {
			// replace LC with dash for memory economy
			this.mediaKey = "-";
			hashCode ^= EMPTY_HASH;
		} else {
			this.mediaKey = mediaKey;
			hashCode ^= hashCode(this.mediaKey);
		}
		
	}

	protected boolean superEquals(IMediaReportEntryKey om) {
		
		// Cheap rejection first; equal fields always give equal cached hashes, so a mismatch
		// proves inequality.
		if (om.hashCode() != hashCode()) {
			return false;
		}
		
		return (width == om.getWidth()) &&
			   (height == om.getHeight()) &&			   
			   StringUtil.equal(screenKey, om.getScreenKey()) &&
			   StringUtil.equal(mainPlaylistKey, om.getMainPlaylistKey()) &&
			   StringUtil.equal(playlistKey, om.getPlaylistKey()) &&
			   StringUtil.equal(creativeKey, om.getCreativeKey()) &&
			   StringUtil.equal(mediaKey, om.getMediaKey());
			
	}
	
	@Override
	public boolean equals(Object o) {

		if ((o == null) || (o.getClass() != getClass())) {
			return false;
		}
		
		return o == this ? true : superEquals((MediaReportEntryKey) o);
	}
	
	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public IMediaReportEntryKey cloneKey() {
		try {
			// The shallow copy is fully independent because every field is a String or an int.
			return (IMediaReportEntryKey) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String toString() {
		
		StringWriter w = new StringWriter();
		w.write(getClass().getName());
		w.write("{");
		w.write("screenKey=" + screenKey);
		w.write(";");
		w.write("mainPlaylistKey=" + mainPlaylistKey);
		w.write(";");
		w.write("playlistKey=" + playlistKey);
		w.write(";");
		w.write("creativeKey=" + creativeKey);
		w.write(";");
		w.write("mediaKey=" + mediaKey);
		w.write(";");
		
		w.write("width=" + width);
		w.write(";");
		
		w.write("height=" + height);
		w.write(";");
		
		w.write("hashCode=" + hashCode);
		w.write("}");
		
		return w.toString().replace('\n', ' ');
	}

}
