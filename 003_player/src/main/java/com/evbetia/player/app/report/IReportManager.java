/*
 * Entry points for recording that content was played, either from separate keys, size, duration
 * and count, or as a ready-made MediaReportEntry.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.impl.MediaReportEntry;

public interface IReportManager {

	void reportPlay(String screenKey, String mainPlaylistKey, String playlistKey, String compositeCreativeKey, String mediaCreativeKey, int w, int h, long duration, int count);

	void reportPlay(String screenKey, String mainPlaylistKey, String playlistKey, String compositeCreativeKey, long duration, int count);

	void reportPlay(MediaReportEntry reportEntry);
}
