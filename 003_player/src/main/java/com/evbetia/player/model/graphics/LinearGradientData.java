/*
 * Gradient stops and rotation, tagged with the linear gradient type name.
 */
package com.evbetia.player.model.graphics;

public class LinearGradientData extends GradientBaseData implements Cloneable {
	
	public static final String TYPE = "LinearGradient";
	
	@Override
	public String getObjectType() {
		return TYPE;
	}
}
