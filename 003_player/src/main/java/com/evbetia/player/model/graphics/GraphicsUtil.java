/*
 * Packs RGB color and 0–1 alpha into ARGB: 0xFF0000 at 0.5 gives 0x7FFF0000.
 */
package com.evbetia.player.model.graphics;

public class GraphicsUtil {

	public static int getColorValue(int color, float alpha) {
		return color | (((int) (alpha * 255)) << 24);
	}
}
