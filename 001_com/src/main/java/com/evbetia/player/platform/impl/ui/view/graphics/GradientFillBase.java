/*
 * Shared base for gradient fills: it turns gradient entries into JavaFX stops and routes the
 * default background fill and shape setup through the subclass's createFill and three-argument
 * createBackgroundFill.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import com.evbetia.player.model.graphics.GradientBaseData;
import com.evbetia.player.model.graphics.GradientEntry;
import com.evbetia.player.model.graphics.IFillData;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Shape;

public abstract class GradientFillBase implements IFill {

	@Override
	public BackgroundFill createBackgroundFill(IFillData fillData) {
		return createBackgroundFill(fillData, CornerRadii.EMPTY, Insets.EMPTY);
	}

	/**
	 * Makes one Stop per entry, in list order, with the entry's ratio as the offset and its color
	 * and alpha as the stop color; an empty entry list gives an empty stop list.
	 */
	public static List<Stop> getGradientStops(GradientBaseData gradientData) {
		List<Stop> stops = new ArrayList<Stop>(gradientData.entries.size());
		for (GradientEntry stopEntry : gradientData.entries) {
			Stop stop = new Stop(stopEntry.ratio, JfxColorConverter.getColor(stopEntry.color, stopEntry.alpha));
			stops.add(stop);
		}
		return stops;
	}

	@Override
	public void setupShape(Shape shape, IFillData fillData) {
		shape.setFill(createFill(fillData));
	}
}
