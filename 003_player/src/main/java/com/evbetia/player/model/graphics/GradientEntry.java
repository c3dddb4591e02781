/*
 * One gradient stop: RGB color, alpha from 0 to 1, and a ratio starting as NaN.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

public class GradientEntry extends ModelData {
	@Expose
	public int color = 0xFFFFFF;
	@Expose
	public float ratio = Float.NaN;
	@Expose
	public float alpha = 1.0f;
}
