/*
 * Lets a container hand its widgets a parent reference.
 */
package com.evbetia.player.ui.widget.base;

public interface IWidgetChild {

	public void setParent( IWidgetContainer parent);
	
}
