/*
 * Contract for fill handlers: createFill gives the Paint, the createBackgroundFill overloads wrap
 * it for regions, with or without corner radii and insets, and setupShape applies it to a shape.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import com.evbetia.player.model.graphics.IFillData;

import javafx.geometry.Insets;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;

public interface IFill extends IGraphics {

	public Paint createFill(IFillData fillData);

	public BackgroundFill createBackgroundFill(IFillData fillData);

	public BackgroundFill createBackgroundFill(IFillData fillData, CornerRadii radii, Insets insets);

	public void setupShape(Shape shape, IFillData data);
}
