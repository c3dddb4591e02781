/*
 * Solid fill holding an RGB color and separate alpha, defaulting to opaque black.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class SolidFillData extends GraphicsData implements IFillData, Cloneable {
	
	public static final String TYPE = "SolidColor";
	
	@Expose
	public int color = 0x000000;
	@Expose
	public float alpha = 1.0f;
	
	public SolidFillData( int color) {
		super();
		this.color = color;
	}
	/**
	 * Gson can create instances through this private no-arg constructor, keeping the field
	 * defaults.
	 */
	private SolidFillData() {
		super();
	}
	public SolidFillData(int color, float alpha) {
		super();
		this.color = color;
		this.alpha = alpha;
	}
	
	/**
	 * Appends the parent's toString inside the braces.
	 */
	public String toString() {
		return "SolidFillData{" +
				"color=" + color +
				", alpha=" + alpha +
				", " + super.toString() +
				'}';
	}
	
	@Override
	public String getObjectType() {
		return TYPE;
	}
}
