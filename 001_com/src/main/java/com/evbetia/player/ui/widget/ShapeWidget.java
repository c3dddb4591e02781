/*
 * Turns a shape widget model into a JavaFX Shape and adds it to the presenter view.
 * updateBackground chooses a builder from the model's shape id and aspect-ratio flag, applies the
 * model's frame stroke and background fill, and wraps the result in a ShapeViewBridge. The box,
 * circle, triangle and arrow builders take their size from getBoundsF. Triangles and arrows are
 * drawn pointing down as an x,y point array; createPolygon then rotates and scales that array
 * through applyDirection before building a closed Path. Lines use the full model size, and the
 * circular arrow is a fixed path that is mirrored for LEFT.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.base.DirectionType;
import com.evbetia.player.platform.impl.ui.bridge.ShapeViewBridge;
import com.evbetia.player.platform.impl.ui.view.graphics.JfxGraphicsFactory;
import com.evbetia.player.ui.graphics.RectF;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.Circle;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;

public class ShapeWidget extends WidgetBase<ShapeWidgetModel>
{
	@Override
	protected void updateBackground()
	{
		ShapeWidgetModel.ShapeId shapeId = getModel().getShapeId();
		if (shapeId == null)
		{
			logError("null shape");
			return;
		}

		Shape shape;
		boolean keepAR = getModel().keepAspectRatio;
		// square and circle always force aspect ratio on, while the other ids follow the model
		// flag; an unlisted id logs an error and adds no view.
		switch (shapeId)
		{
			case box:
				shape = createBox(keepAR, getModel());
				break;
			case square:
				shape = createBox(true, getModel());
				break;
			case triangleUp:
				shape = createTriangle(keepAR, DirectionType.UP, getModel());
				break;
			case triangleDown:
				shape = createTriangle(keepAR, DirectionType.DOWN, getModel());
				break;
			case triangleLeft:
				shape = createTriangle(keepAR, DirectionType.LEFT, getModel());
				break;
			case triangleRight:
				shape = createTriangle(keepAR, DirectionType.RIGHT, getModel());
				break;
			case oval:
				shape = createCircle(keepAR, getModel());
				break;
			case circle:
				shape = createCircle(true, getModel());
				break;
			case line:
				shape = createLine(keepAR, DirectionType.RIGHT, getModel());
				break;
			case lineLeft:
				shape = createLine(keepAR, DirectionType.LEFT, getModel());
				break;
			case lineTop:
				shape = createLine(keepAR, DirectionType.UP, getModel());
				break;
			case lineBottom:
				shape = createLine(keepAR, DirectionType.DOWN, getModel());
				break;
			case rightArrow:
				shape = createArrow(keepAR, DirectionType.RIGHT, getModel());
				break;
			case leftArrow:
				shape = createArrow(keepAR, DirectionType.LEFT, getModel());
				break;
			case downArrow:
				shape = createArrow(keepAR, DirectionType.DOWN, getModel());
				break;
			case upArrow:
				shape = createArrow(keepAR, DirectionType.UP, getModel());
				break;
			case circarrowleftdown:
				shape = createCircArrow(keepAR, DirectionType.LEFT, getModel());
				break;
			case circarrowrightdown:
				shape = createCircArrow(keepAR, DirectionType.RIGHT, getModel());
				break;
			default:
				logError("no shape defined for " + shapeId);
				return;
		}

		// The stroke is applied before the fill, and each is applied only when the model provides
		// it.
		if (getModel().getFrameStroke() != null)
			JfxGraphicsFactory.INSTANCE.setupShape(shape, getModel().getFrameStroke());

		if (getModel().getBackgroundFill() != null)
			JfxGraphicsFactory.INSTANCE.setupShape(shape, getModel().getBackgroundFill());

		getPresenterView().addView(new ShapeViewBridge(shape));
	}

	public Shape createBox(boolean keepAspectRatio, ShapeWidgetModel model)
	{
		// Only the bounds' size is used, so the shape sits at the origin and the centring offset
		// from getBoundsF is dropped.
		RectF b = getBoundsF(model.width, model.height, keepAspectRatio);
		return new Rectangle(b.width(), b.height());
	}

	public Shape createCircle(boolean keepAspectRatio, ShapeWidgetModel model)
	{
		RectF b = getBoundsF(model.width, model.height, keepAspectRatio);
		// The radius is half the smaller side; without aspect ratio, a 200x100 model gives an
		// ellipse with radii 100 and 50.
		if (keepAspectRatio)
			return new Circle(Math.min(b.width(), b.height()) / 2);
		else
			return new Ellipse(b.width() / 2, b.height() / 2);
	}

	public Shape createTriangle(boolean keepAspectRatio, DirectionType direction, ShapeWidgetModel model)
	{
		RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
		float w = boundsF.width(), h = boundsF.height();

		// The base runs along the top edge and the apex sits at bottom centre, so with no rotation
		// the triangle points down; the last point repeats the first.
		return createPolygon(new double[]{    // triangle
				0, 0,           // x0, y0
				w, 0,           // x1, y1
				w / 2, h,       // x2, y2
				0, 0,      // end point
		}, boundsF, keepAspectRatio, direction, model);
	}

	public Shape createArrow(boolean keepAspectRatio, DirectionType direction, ShapeWidgetModel model)
	{
		RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
		float w = boundsF.width(), h = boundsF.height();
		// The shaft spans the middle 40% of the width over the top 60% of the height, and the head
		// spans the full width down to the bottom-centre tip; for w=100 and h=50 that gives x1=30,
		// x2=70, y1=30 and the tip at (50,50).
		float x1 = 0.3f * w, x2 = w - x1,
				y1 = 0.6f * h;

		return createPolygon(new double[]{    // arrow
				x1, 0,  // x0, y0
				x2, 0,  // x1, y1
				x2, y1,
				w, y1,
				w / 2, h,
				0, y1,
				x1, y1,
				x1, 0,
		}, boundsF, keepAspectRatio, direction, model);
	}

	public Shape createCircArrow(boolean keepAspectRatio, DirectionType direction, ShapeWidgetModel model)
	{
		Shape shape;

		RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
		float w = boundsF.width(), h = boundsF.height();

		Path path = new Path();
		List<PathElement> elements = path.getElements();
		// Coordinates are fractions of the bound width and height, and the outer arc runs down
		// from the top to the bottom centre of its oval, at (0.575w, 0.78h).
		elements.add(new MoveTo(0.602f * w, 0));  //  1
		elements.add(new LineTo(0.6f * w, 0));  //  2

		RectF arcOval = new RectF(0.15f * w, 0, 1f * w, 0.78f * h);        // 2ab 2cd
		elements.add(new ArcTo(arcOval.width() / 2, arcOval.height() / 2, 0, (arcOval.left + arcOval.right) / 2, arcOval.bottom, false, false));      //  3 4 8ab

		// These lines form the shaft and a head whose tip is at (w, 0.71h) on the right edge.
		elements.add(new LineTo(w * 0.7f, 0.78f * h)); //  7
		elements.add(new LineTo(w * 0.7f, h));       //  9
		elements.add(new LineTo(w * 1f, 0.71f * h));       // 10
		elements.add(new LineTo(w * 0.7f, 0.42f * h));  //  11
		elements.add(new LineTo(w * 0.7f, 0.645f * h)); //  12
		elements.add(new LineTo(w * 0.56f, 0.645f * h)); //  13

		arcOval = new RectF(0.24f * w, 0.125f * h, 0.9f * w, 0.645f * h);   // 9cd
		// The inner arc returns to the top centre of the smaller oval, at (0.57w, 0.125h), before
		// the path closes back to the start.
		elements.add(new ArcTo(arcOval.width() / 2, arcOval.height() / 2, 0, (arcOval.left + arcOval.right) / 2, arcOval.top, false, true)); // 15 16 17ef
		elements.add(new LineTo(0.602f * w, 0.125f * h)); // 14
		elements.add(new LineTo(0.602f * w, 0));    // 1
		elements.add(new ClosePath());

		shape = path;

		// LEFT mirrors the whole path horizontally with a negative scale and aligns it left inside
		// a StackPane; every other direction keeps the drawn form and aligns right.
		if (DirectionType.LEFT.equals(direction))
		{
			shape.setScaleX(-1);
			StackPane.setAlignment(shape, Pos.CENTER_LEFT);
		}
		else
		{
			StackPane.setAlignment(shape, Pos.CENTER_RIGHT);
		}

		return shape;
	}

	/**
	 * UP draws a vertical line at mid-width, LEFT a diagonal from bottom-left to top-right, RIGHT
	 * a diagonal from top-left to bottom-right, and any other direction, such as DOWN, a
	 * horizontal line at mid-height.
	 */
	public Shape createLine(boolean keepAspectRatio, DirectionType direction, ShapeWidgetModel model)
	{
		Path path = new Path();
		List<PathElement> elements = path.getElements();

		// full model size, aspect ratio is not applied
		RectF boundsF = new RectF(0, 0, model.width, model.height);

		switch (direction)
		{
			case UP:
				elements.add(new MoveTo(boundsF.width() / 2, 0));
				elements.add(new LineTo(boundsF.width() / 2, boundsF.height()));
				break;
			case LEFT:
				elements.add(new MoveTo(0, boundsF.height()));
				elements.add(new LineTo(boundsF.width(), 0));
				break;
			case RIGHT:
			{
				elements.add(new MoveTo(0, 0));
				elements.add(new LineTo(boundsF.width(), boundsF.height()));
				break;
			}
			default:
			{
				elements.add(new MoveTo(0, boundsF.height() / 2));
				elements.add(new LineTo(boundsF.width(), boundsF.height() / 2));
				break;
			}
		}

		// Closing returns to the start point, so the path traces back over its single segment.
		elements.add(new ClosePath());
		return path;
	}

	/**
	 * @param points
	 * 	- polyline with closed path (last point equal to the first)
	 */
	public Shape createPolygon(double[] points, RectF boundsF, boolean keepAspectRatio, DirectionType direction, ShapeWidgetModel model)
	{
		// Points must come as x,y pairs; the assertion is checked only when assertions are
		// enabled.
		assert points.length % 2 == 0;

		// A null direction leaves the points exactly as drawn.
		if (direction != null)
			applyDirection(points, boundsF, direction);

		Path path = new Path();
		List<PathElement> elements = path.getElements();

		elements.add(new MoveTo(points[0], points[1]));
		// The index advances twice inside the arguments, and because Java evaluates arguments left
		// to right each LineTo gets x and then y.
		for (int i = 2; i < points.length; )
			elements.add(new LineTo(points[i++], points[i++]));

		elements.add(new ClosePath());
		return path;
	}

	/**
	 * @param points
	 * 	Array with paired coordinates x,y.
	 * 	It modified during apply direction.
	 */
	private static void applyDirection(double[] points, RectF boundsF, DirectionType direction)
	{
		assert points.length % 2 == 0;

		float angle;
		float scaleX = 1, scaleY = 1;

		float w = boundsF.width(), h = boundsF.height();
		switch (direction)
		{
			// Rotation pivots at the origin, so UP flips the down-pointing drawing by 180 degrees
			// and its coordinates become negative.
			case UP:
				angle = 180;
				break;
			case DOWN:
				angle = 0;
				break;
			case LEFT:
				angle = 90;
				// A 90-degree turn makes a w-by-h drawing h wide and w tall, and these factors
				// restore it; for w=200 and h=100 the rotated extent of 100x200 is scaled x by 2
				// and y by 0.5 back to 200x100.
				scaleX = w / h;
				scaleY = h / w;
				break;
			case RIGHT:
				angle = -90;
				scaleX = w / h;
				scaleY = h / w;
				break;
			default:
				angle = 0;
				break;
		}

		int pointCount = points.length / 2;
		Transform transform = new Rotate(angle);
		// Rotation is applied before scaling, and both overwrite the array in place.
		transform.transform2DPoints(points, 0, points, 0, pointCount);
		transform = new Scale(scaleX, scaleY);
		transform.transform2DPoints(points, 0, points, 0, pointCount);
	}

	/**
	 * With aspect ratio kept, the bounds shrink to a square of the smaller side, centred along the
	 * longer axis; for 100x300, top becomes 100 and bottom 200, while equal sizes leave the bounds
	 * unchanged.
	 */
	public static RectF getBoundsF(float width, float height, boolean keepAspectRatio)
	{
		RectF boundsF = new RectF(0, 0, width, height);
		if (keepAspectRatio)
		{
			// clear aspect ratio, centered horz or vert
			if (width > height && width != 0 && height != 0)    // make horizontal centered
			{
				boundsF.left = (width - height) / 2;
				boundsF.right = width - boundsF.left;
				boundsF.top = 0;
				boundsF.bottom = height;
			}
			else if (width < height)    // make vertical
			{
				boundsF.top = (height - width) / 2;
				boundsF.bottom = height - boundsF.top;
			}
		}


		return boundsF;
	}
}
