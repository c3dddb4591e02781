package com.evbetia.player.ui.widget.base;

/**
 * Implemented by widgets whose layout depends on the root scale.
 */
public interface IScalable {

	//called every time the root layout scale is changing
	public void updateScale(float rootScaleX, float rootScaleY);
	
}
