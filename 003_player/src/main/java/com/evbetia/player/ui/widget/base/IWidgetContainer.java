package com.evbetia.player.ui.widget.base;

import com.evbetia.player.ui.widget.RootWidget;

/**
 * Implemented by containers so children can reach the root widget.
 */
public interface IWidgetContainer {
	
	//returns the root widget
	public RootWidget getRoot(); 
	
}
