/*
 * Anything whose size can be set as integer width and height.
 */
package com.evbetia.player.ui.view;

public interface ISizeable {

	public abstract void setSize(int width, int height);

}
