/*
 * Identity of a media play record (screen, playlists, creative, media and size), with equality
 * over these, refilled by init or copied by cloneKey.
 */
package com.evbetia.collector.data;

public interface IMediaReportEntryKey {

	public String getScreenKey();
	public String getMainPlaylistKey();
	public String getPlaylistKey();
	public String getCreativeKey();
	public String getMediaKey();
	public int getWidth();
	public int getHeight();
	
	public boolean equals(Object o);	
	public int hashCode();
	
	public void init(String screenKey, String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, int width, int height);
	
	public IMediaReportEntryKey cloneKey();
	
}
