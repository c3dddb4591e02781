package com.evbetia.player.ui.graphics;

import com.evbetia.player.model.graphics.GraphicsUtil;

public class Color {

	/**
	 * ARGB value of an RGB color with alpha 0..1, as GraphicsUtil computes it.
	 */
	public static int getColor(int rgb, float alpha) {
		return GraphicsUtil.getColorValue(rgb, alpha);
	}
}
