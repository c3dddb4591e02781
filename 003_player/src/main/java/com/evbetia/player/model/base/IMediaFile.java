/*
 * Declares a single accessor for the local File behind a media item.
 */
package com.evbetia.player.model.base;

import java.io.File;

public interface IMediaFile {
	public File getMedia();
}
