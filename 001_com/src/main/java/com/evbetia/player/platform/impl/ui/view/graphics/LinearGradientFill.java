/*
 * Builds a linear gradient paint from gradient data, choosing one of four directions from the
 * rotation and spanning the shape's bounds proportionally.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.LinearGradientData;

import javafx.geometry.Insets;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;

public class LinearGradientFill extends GradientFillBase {

	@Override
	public BackgroundFill createBackgroundFill(IFillData fillData, CornerRadii radii, Insets insets) {
		return new BackgroundFill(createFill(fillData), radii, insets);
	}

	@Override
	public Paint createFill(IFillData fillData) {
		float startX;
		float startY;

		float endX;
		float endY;

		LinearGradientData gradientData = (LinearGradientData) fillData;

		// Rotation snaps to the nearest 45 degrees, then is taken mod 180. For example, 100
		// becomes 90 (vertical) and 180 becomes 0. Values of 135, -90 and -135 share the case of
		// the angle 180 degrees away.
		int angle = (int) Math.round(gradientData.rotation / 45d) * 45 % 180;

		// Coordinates are fractions of the bounds: 0 runs left to right, 90 top to bottom, 45 from
		// top-left to bottom-right, and 135 from bottom-right to top-left. For example, 225 rounds
		// to 225 and becomes 45.
		switch (angle) {
			case -45:
			case 135:
				startX = 1;
				startY = 1;

				endX = 0;
				endY = 0;
				break;
			case 45:
			case -135:
				startX = 0;
				startY = 0;

				endX = 1;
				endY = 1;
				break;
			case 90:
			case -90:
				startX = 0;
				startY = 0;

				endX = 0;
				endY = 1;
				break;
			case 0:
			default:
				startX = 0;
				startY = 0;

				endX = 1;
				endY = 0;
				break;
		}

		// Proportional is true, so 0 and 1 map to the edges of the bounds; NO_CYCLE extends the
		// end stop colors beyond them.
		LinearGradient gradient = new LinearGradient(startX, startY, endX, endY, true, CycleMethod.NO_CYCLE, getGradientStops(gradientData));
		return gradient;
	}

}
