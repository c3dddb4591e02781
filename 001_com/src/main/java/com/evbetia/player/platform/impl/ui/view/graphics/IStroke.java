/*
 * Contract for stroke handlers: createStroke gives the stroke Paint, the createBorderStroke
 * overloads build region borders with or without corner radii and insets, and setupShape styles a
 * shape's outline.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import com.evbetia.player.model.graphics.IStrokeData;

import javafx.geometry.Insets;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;

public interface IStroke extends IGraphics {
	public BorderStroke createBorderStroke(IStrokeData data);

	public BorderStroke createBorderStroke(IStrokeData data, CornerRadii radii, Insets insets);

	public Paint createStroke(IStrokeData data);

	public void setupShape(Shape shape, IStrokeData data);

}
