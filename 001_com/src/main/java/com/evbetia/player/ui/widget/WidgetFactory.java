/*
 * Extends the default factory so that social image models get SocialImageWidget and shape models
 * get ShapeWidget, through overridable methods that return the widget classes.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.base.SocialImage;

public class WidgetFactory extends DefaultWidgetFactory implements IWidgetMapper {

    protected Class<? extends IWidget<? extends SocialImage>> getSocialImageWidgetClass() {
        return SocialImageWidget.class;
    }

    protected Class<? extends IWidget<? extends ShapeWidgetModel>> getShapeWidgetClass() {
        return ShapeWidget.class;
    }

}
