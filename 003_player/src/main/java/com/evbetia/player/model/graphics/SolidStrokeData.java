/*
 * Solid stroke with color, alpha, cap and joint names and a line weight.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class SolidStrokeData extends GraphicsData implements IStrokeData {

	public static final String TYPE = "SolidColorStroke";
	@Expose
	public int color = 0x000000;
	@Expose
	public int alpha = 1;
	
	@Expose
	public String caps;
	@Expose
	public String joints;
	
	@Expose
	public float weight;
	
	public SolidStrokeData () {}

	public SolidStrokeData(int  color, float weight) {
		super();
		this.color = color;
		this.weight = weight;
		
	}

	/**
	 * A zero weight is replaced by 2 and stored back into the field; other values round to
	 * nearest, e.g. 1.5 gives 2.
	 */
	@Override
	public int getFrameWidth() {
		if (weight == 0) {
			weight = 2;
		}
		return Math.round(weight);
	}
	
	@Override
	public String getObjectType() {
		return TYPE;
	}
}
