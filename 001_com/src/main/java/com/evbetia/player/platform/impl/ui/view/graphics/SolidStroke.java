/*
 * Builds solid strokes for region borders and shapes from solid stroke data, using the data's
 * frame width on every side.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.graphics.SolidStrokeData;

import javafx.geometry.Insets;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;

public class SolidStroke implements IStroke {

	@Override
	public BorderStroke createBorderStroke(IStrokeData data) {
		// The call dispatches virtually, so DashStroke, which overrides the three-argument form,
		// gets dashed borders through this method too.
		return createBorderStroke(data, CornerRadii.EMPTY, Insets.EMPTY);
	}

	@Override
	public BorderStroke createBorderStroke(IStrokeData data, CornerRadii radii, Insets insets) {
		BorderStroke stroke = new BorderStroke(createStroke(data), BorderStrokeStyle.SOLID, radii,
				new BorderWidths(data.getFrameWidth()), insets);
		return stroke;
	}

	/**
	 * Returns a BorderStroke despite its name; the factory's solid helpers call it with null radii
	 * and insets.
	 */
	public BorderStroke createStroke(Paint paint, float width, CornerRadii radii, Insets insets) {
		BorderStroke stroke = new BorderStroke(paint, BorderStrokeStyle.SOLID, radii, new BorderWidths(width), insets);
		return stroke;
	}

	@Override
	public Paint createStroke(IStrokeData data) {
		// Any data that is not a SolidStrokeData throws ClassCastException.
		SolidStrokeData solidData = (SolidStrokeData) data;
		return JfxColorConverter.getColor(solidData.color, solidData.alpha);
	}

	@Override
	public void setupShape(Shape shape, IStrokeData data) {
		shape.setStroke(createStroke(data));
		shape.setStrokeWidth(data.getFrameWidth());
	}

}
