/*
 * Converts packed 0xAARRGGBB ints to JavaFX colors and CSS color strings, and converts a JavaFX
 * color back to a packed int.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.scene.paint.Color;

public class JfxColorConverter {

	/**
	 * Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
	 */
	final static DecimalFormat ALPHA_CSS_FORMAT = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT));

	public static String getCssColor(String prefix, int argbColor) {
		StringBuilder css = new StringBuilder();
		css.append(prefix);
		// A top byte of 0xFF or 0x00 yields six-digit hex: for 0xFF00AB12 the hex string is
		// "ab12", which is padded to "#00ab12".
		if ((argbColor & 0xFF000000) == 0xFF000000 || (argbColor & 0xFF000000) == 0x00000000) {
			css.append("#");
			int colorStart = css.length();
			int targetLen = colorStart + 6;
			css.append(Integer.toHexString(argbColor & 0x00FFFFFF));
			while (css.length() < targetLen) {
				css.insert(colorStart, '0');
			}
		} else {
			css.append("rgba(");
			css.append((argbColor >> 16) & 0xFF);
			css.append(",");
			css.append((argbColor >> 8) & 0xFF);
			css.append(",");
			css.append(argbColor & 0xFF);
			css.append(",");
			// Alpha 0x80 gives 128/255, which is formatted as ".502" because the pattern needs no
			// integer digit.
			css.append(ALPHA_CSS_FORMAT.format(((argbColor >> 24) & 0xFF) / 255f));
			css.append(")");

		}

		return css.toString();
	}

	public static Color getColor(int argbColor) {
		Color color;
		if ((argbColor & 0xFF000000) == 0xFF000000) {
			color = Color.rgb((argbColor >> 16) & 0xFF, (argbColor >> 8) & 0xFF, argbColor & 0xFF);
		} else {
			color = Color.rgb((argbColor >> 16) & 0xFF, (argbColor >> 8) & 0xFF, argbColor & 0xFF, ((argbColor >> 24) & 0xFF) / 255F);
		}
		return color;
	}

	/**
	 * The top byte of rgbColor is ignored and alpha sets the opacity; Color.rgb throws
	 * IllegalArgumentException if alpha is outside 0 to 1.
	 */
	public static Color getColor(int rgbColor, float alpha) {
		return Color.rgb((rgbColor >> 16) & 0xFF, (rgbColor >> 8) & 0xFF, rgbColor & 0xFF, alpha);
	}

	public static int argb(Color color) {
		// Each channel is truncated, so an opacity of 0.5 gives 127 in the top byte.
		return (int) (color.getBlue() * 255f) | ((int) (color.getGreen() * 255f) << 8) | ((int) (color.getRed() * 255f) << 16) | ((int) (color.getOpacity() * 255f) << 24);
	}

}
