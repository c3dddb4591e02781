/*
 * Gradient stops and rotation, tagged with the radial gradient type name.
 */
package com.evbetia.player.model.graphics;

public class RadialGradientData extends GradientBaseData implements Cloneable {

	public static final String TYPE = "RadialGradient";
	
	@Override
	public String getObjectType() {
		return TYPE;
	}
}
