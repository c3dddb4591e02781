/*
 * Builds a radial gradient paint whose stops come from the gradient data; only the entries are
 * read, and the geometry is fixed.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.RadialGradientData;

import javafx.geometry.Insets;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;

public class RadialGradientFill extends GradientFillBase {

	@Override
	public BackgroundFill createBackgroundFill(IFillData fillData, CornerRadii radii, Insets insets) {
		return new BackgroundFill(createFill(fillData), radii, insets);
	}

	@Override
	public Paint createFill(IFillData fillData) {
		RadialGradientData gradientData = (RadialGradientData) fillData;
		// Center and focus sit at proportional (0, 0), the top-left corner of the bounds, with a
		// radius of 1 spanning their full size.
		RadialGradient gradient = new RadialGradient(0, 0, 0, 0, 1, true, CycleMethod.NO_CYCLE, getGradientStops(gradientData));
		return gradient;
	}

}
