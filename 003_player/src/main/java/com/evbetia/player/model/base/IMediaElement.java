/*
 * Declares a single accessor for a media element's string key.
 */
package com.evbetia.player.model.base;

public interface IMediaElement {
	public String getKey();
}
