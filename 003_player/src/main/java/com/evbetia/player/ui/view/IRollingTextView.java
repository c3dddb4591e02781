/*
 * Marker interface with no members of its own.
 */
package com.evbetia.player.ui.view;

public interface IRollingTextView  {	

}
