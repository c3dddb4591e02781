/*
 * Eagerly built singleton mapping each graphics type name to its class; GsonGraphicsAdapter looks
 * up the JSON objectType here.
 */
package com.evbetia.player.model.graphics;

import com.evbetia.player.util.ClassFactory;

public class GraphicsDataFactory extends ClassFactory<String, IGraphicsData> {

	/**
	 * Registers the five supported types; a name not listed here makes the adapter return null.
	 */
	private GraphicsDataFactory() {
		registerClass(SolidFillData.TYPE, SolidFillData.class);
		registerClass(LinearGradientData.TYPE, LinearGradientData.class);
		registerClass(RadialGradientData.TYPE, RadialGradientData.class);
		registerClass(SolidStrokeData.TYPE, SolidStrokeData.class);
		registerClass(DashStrokeData.TYPE, DashStrokeData.class);
	}

	private static GraphicsDataFactory instance = new GraphicsDataFactory();

	public static GraphicsDataFactory getInstance() {
		return instance;
	}

}
