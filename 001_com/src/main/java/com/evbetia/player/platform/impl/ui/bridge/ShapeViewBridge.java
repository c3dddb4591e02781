/*
 * Adapts a JavaFX Shape to the view interface. setDimensions finds the shape's width and height
 * properties, directly for a Rectangle and through reflection for other shapes. It then passes
 * them to the base class overload that applies the size.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.ui.view.IView;

import java.lang.reflect.Method;

import javafx.beans.property.DoubleProperty;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class ShapeViewBridge extends ViewBridge implements IView
{

    public ShapeViewBridge(Shape view) {
        super(view);
    }

    @Override
    public void setDimensions(float width, float height) {

        DoubleProperty widthProperty = null;
        DoubleProperty heightProperty = null;

        // The exact class name is compared, so subclasses of Rectangle take the reflective path.
        if(view.getClass().getName().equals("javafx.scene.shape.Rectangle")) {
            Rectangle rectangle = (Rectangle) view;
            widthProperty = rectangle.widthProperty();
            heightProperty = rectangle.heightProperty();
        } else {
            logWarning("no explicit size properties for " + view + " , using reflection");
            try {

                // getMethod finds only public methods. A shape with no such method, or one whose
                // method returns something other than a DoubleProperty, throws here. The exception
                // is caught, and the properties not yet found stay null.
                Method getter = view.getClass().getMethod("widthProperty");
                widthProperty = (DoubleProperty) getter.invoke(view);

                getter = view.getClass().getMethod("heightProperty");
                heightProperty = (DoubleProperty) getter.invoke(view);

            } catch(Exception ex) {
                logTrace("can't access reflected size properties" );
            }
        }

        // If either property is missing, neither dimension is set and an error is logged.
        if(widthProperty!=null && heightProperty!=null) {
            setDimensions(width, height, widthProperty, heightProperty);
        } else {
            logError("no size properties for shape " + view + ", can't set dimensions");
        }

    }

}
