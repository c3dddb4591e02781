package com.evbetia.player.ui.graphics;

/**
 * A mutable point (or pair of values such as a scale) with float coordinates.
 */
public class PointF {
	public float x;
	public float y;

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
