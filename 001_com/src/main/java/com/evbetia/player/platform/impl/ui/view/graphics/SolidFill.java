/*
 * Fills regions and shapes with one color, built from the RGB color and the separate alpha of
 * solid fill data.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.SolidFillData;

import javafx.geometry.Insets;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;

public class SolidFill implements IFill {

	@Override
	public BackgroundFill createBackgroundFill(IFillData fillData) {
		// Empty radii and insets make the fill cover the whole region with square corners.
		return createBackgroundFill(fillData, CornerRadii.EMPTY, Insets.EMPTY);
	}

	@Override
	public BackgroundFill createBackgroundFill(IFillData fillData, CornerRadii radii, Insets insets) {
		Paint paint = createFill(fillData);
		return new BackgroundFill(paint, radii, insets);
	}

	/**
	 * Takes a ready Paint instead of fill data and is used by the factory's solid background
	 * helpers; overload resolution picks it when the first argument is a Paint.
	 */
	public BackgroundFill createBackgroundFill(Paint paint, CornerRadii radii, Insets insets) {
		return new BackgroundFill(paint, radii, insets);
	}

	@Override
	public Paint createFill(IFillData fillData) {
		SolidFillData solidData = (SolidFillData) fillData;
		return JfxColorConverter.getColor(solidData.color, solidData.alpha);
	}

	@Override
	public void setupShape(Shape shape, IFillData fillData) {
		shape.setFill(createFill(fillData));

	}
}
