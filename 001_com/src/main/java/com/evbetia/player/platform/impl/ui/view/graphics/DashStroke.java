/*
 * Builds dashed strokes for region borders and for shapes from dash stroke data; the inherited
 * one-argument createBorderStroke from SolidStroke dispatches to the three-argument override here,
 * so it yields dashed borders as well.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import com.evbetia.player.model.graphics.DashStrokeData;
import com.evbetia.player.model.graphics.IStrokeData;

import java.util.Arrays;

import javafx.geometry.Insets;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.shape.StrokeType;

public class DashStroke extends SolidStroke {

	@Override
	public BorderStroke createBorderStroke(IStrokeData data, CornerRadii radii, Insets insets) {
		// The data must be a DashStrokeData, or the cast throws ClassCastException.
		DashStrokeData dashData = (DashStrokeData) data;
		Paint paint = JfxColorConverter.getColor(dashData.color, dashData.alpha);
		// The style draws inside the edge, with miter joins, butt caps, miter limit 10 and no dash
		// offset; dash 4 and gap 2 repeat four units drawn, then two skipped.
		BorderStrokeStyle dashStyle = new BorderStrokeStyle(StrokeType.INSIDE, StrokeLineJoin.MITER, StrokeLineCap.BUTT, 10, 0, Arrays.asList((double) dashData.dash, (double) dashData.gap));
		BorderStroke stroke = new BorderStroke(paint, dashStyle, radii, new BorderWidths(data.getFrameWidth()), insets);
		return stroke;
	}

	@Override
	public Paint createStroke(IStrokeData data) {
		DashStrokeData strokeData = (DashStrokeData) data;
		return JfxColorConverter.getColor(strokeData.color, strokeData.alpha);
	}

	@Override
	public void setupShape(Shape shape, IStrokeData data) {
		DashStrokeData dashData = (DashStrokeData) data;
		shape.setStroke(createStroke(data));
		shape.setStrokeWidth(data.getFrameWidth());
		// Dash and gap are boxed as Double to match the element type of the shape's dash array.
		shape.getStrokeDashArray().addAll(new Double[] { (double) dashData.dash, (double) dashData.gap });
	}

}
