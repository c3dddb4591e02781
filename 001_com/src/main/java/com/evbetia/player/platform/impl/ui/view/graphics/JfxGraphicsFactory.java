/*
 * Dispatches fill and stroke requests to per-kind handlers, chosen by the object type string of
 * the data, and builds JavaFX Border and Background objects from the results. Every IFill and
 * IStroke method looks up a handler and then forwards the same arguments to it, so the factory can
 * stand in wherever a single handler is expected. The solid helpers skip the lookup and build
 * directly from a Paint or a packed ARGB int. The shown handlers hold no fields and are shared as
 * constants, and a shared factory is exposed as INSTANCE.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;

public class JfxGraphicsFactory implements IFill, IStroke {

	public final static SolidFill SOLID_FILL = new SolidFill();
	public final static LinearGradientFill LINEAR_GRADIENT = new LinearGradientFill();
	public final static RadialGradientFill RADIAL_GRADIENT = new RadialGradientFill();

	public final static SolidStroke SOLID_STROKE = new SolidStroke();
	public final static DashStroke DASH_STROKE = new DashStroke();

	/**
	 * This is declared after the handler constants because static fields initialize in textual
	 * order; placed earlier, the constructor would store nulls in the maps.
	 */
	public static final JfxGraphicsFactory INSTANCE = new JfxGraphicsFactory();

	/**
	 * These map object type strings to handlers; they are filled in the constructor and read by
	 * getStroke and getFill.
	 */
	Map<String, IStroke> strokeHandlers = new HashMap<String, IStroke>(2);
	Map<String, IFill> fillHandlers = new HashMap<String, IFill>(3);

	protected JfxGraphicsFactory() {

		fillHandlers.clear();
		fillHandlers.put("SolidColor", SOLID_FILL);
		fillHandlers.put("LinearGradient", LINEAR_GRADIENT);
		fillHandlers.put("RadialGradient", RADIAL_GRADIENT);

		strokeHandlers.clear();
		strokeHandlers.put("SolidColorStroke", SOLID_STROKE);
		strokeHandlers.put("SolidColorDash", DASH_STROKE);

	}

	/**
	 * An unknown object type throws a RuntimeException that names it, so data of a new kind needs
	 * a matching entry in the constructor.
	 */
	protected IStroke getStroke(IStrokeData data) {
		IStroke result = strokeHandlers.get(data.getObjectType());
		if (result != null) {
			return result;
		} else {
			throw new RuntimeException("stroke handler not found for " + data.getObjectType());
		}
	}

	protected IFill getFill(IFillData data) {
		IFill result = fillHandlers.get(data.getObjectType());
		if (result != null) {
			return result;
		} else {
			throw new RuntimeException("fill handler not found for " + data.getObjectType());
		}
	}

	@Override
	public BorderStroke createBorderStroke(IStrokeData data) {
		return getStroke(data).createBorderStroke(data);
	}

	@Override
	public BorderStroke createBorderStroke(IStrokeData data, CornerRadii radii, Insets insets) {
		return getStroke(data).createBorderStroke(data, radii, insets);
	}

	/**
	 * BorderStroke treats the null radii and insets as empty.
	 */
	public BorderStroke createSolidStroke(Paint paint, float width) {
		return SOLID_STROKE.createStroke(paint, width, null, null);
	}

	/**
	 * The color is a packed ARGB int, so its top byte sets the opacity.
	 */
	public BorderStroke createSolidStroke(int color, float width) {
		return SOLID_STROKE.createStroke(JfxColorConverter.getColor(color), width, null, null);
	}

	/**
	 * Wraps the looked-up handler's stroke, with empty radii and insets, as the only stroke of a
	 * Border.
	 */
	public Border createBorder(IStrokeData data) {
		BorderStroke[] strokes = new BorderStroke[] { createBorderStroke(data) };
		return new Border(strokes);
	}

	public Border createSolidBorder(Paint paint, float width) {
		BorderStroke[] strokes = new BorderStroke[] { createSolidStroke(paint, width) };
		return new Border(strokes);
	}

	public Border createSolidBorder(int color, float width) {
		BorderStroke[] strokes = new BorderStroke[] { createSolidStroke(color, width) };
		return new Border(strokes);
	}

	@Override
	public BackgroundFill createBackgroundFill(IFillData data) {
		return getFill(data).createBackgroundFill(data);
	}

	@Override
	public BackgroundFill createBackgroundFill(IFillData data, CornerRadii radii, Insets insets) {
		return getFill(data).createBackgroundFill(data, radii, insets);
	}

	public Background createBackground(IFillData data) {
		// This is the same fill as createBackgroundFill(data), wrapped as the only layer of a
		// Background.
		BackgroundFill fill = getFill(data).createBackgroundFill(data);
		BackgroundFill[] fills = new BackgroundFill[] { fill };
		return new Background(fills);
	}

	public Background createSolidBackground(Paint paint) {
		BackgroundFill fill = SOLID_FILL.createBackgroundFill(paint, null, null);
		BackgroundFill[] fills = new BackgroundFill[] { fill };
		return new Background(fills);
	}

	public Background createSolidBackground(int color) {
		return createSolidBackground(JfxColorConverter.getColor(color));
	}

	public Background createSolidBackground(Paint paint, float cornerRadius) {
		// A single radius applies to all four corners.
		BackgroundFill fill = SOLID_FILL.createBackgroundFill(paint, new CornerRadii(cornerRadius), null);
		BackgroundFill[] fills = new BackgroundFill[] { fill };
		return new Background(fills);
	}

	public Background createSolidBackground(int color, float cornerRadius) {
		return createSolidBackground(JfxColorConverter.getColor(color), cornerRadius);
	}

	@Override
	public Paint createFill(IFillData fillData) {
		return getFill(fillData).createFill(fillData);
	}

	@Override
	public Paint createStroke(IStrokeData data) {
		return getStroke(data).createStroke(data);
	}

	/**
	 * The overload is chosen by the static type of data, which is how stroke setup and fill setup
	 * share one name.
	 */
	@Override
	public void setupShape(Shape shape, IStrokeData data) {
		getStroke(data).setupShape(shape, data);
	}

	@Override
	public void setupShape(Shape shape, IFillData fillData) {
		getFill(fillData).setupShape(shape, fillData);
	}
}
