/*
 * Shared base for linear and radial gradients: an ordered list of color stops plus a rotation,
 * turned into parallel color and ratio arrays whose indexes match the stop order.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public abstract class GradientBaseData extends GraphicsData implements IFillData, Cloneable {
	@Expose
	public List<GradientEntry> entries = new ArrayList<>();
	@Expose
	public float rotation = 0;
	
	/**
	 * Each stop becomes one ARGB int via GraphicsUtil; a null or empty list yields an empty array,
	 * never null.
	 */
	public int[] getColors() {
		if(entries!=null && !entries.isEmpty()) {
			int[] colors = new int[entries.size()];
			for (int i = 0; i < colors.length; i++) {
				GradientEntry entry = entries.get(i);
				colors[i] = GraphicsUtil.getColorValue(entry.color, entry.alpha);
			}
			return colors;
		} else {
			return new int[0];
		}
	}
	
	public float[] getRatios() {
		if (entries != null && !entries.isEmpty()) {
			float[] ratios = new float[entries.size()];
			for (int i = 0; i < ratios.length; i++) {
				GradientEntry entry = entries.get(i);
				ratios[i] = entry.ratio;
			}
			return ratios;
		} else {
			return new float[0];
		}
	}
}
