/*
 * Resolves the widget class that presents a given widget model class.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WidgetModel;

public interface IWidgetMapper {
    Class<? extends IWidget<?>> getWidgetClass(Class<? extends WidgetModel<?>> model);
}
