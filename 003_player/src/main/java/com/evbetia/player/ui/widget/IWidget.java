/*
 * A model presenter that can also redo its layout, told whether the scale changed.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.IModelPresenter;

public interface IWidget<Model extends WidgetModel<Model>> extends IModelPresenter<Model> {
	boolean updateLayout(boolean scaleChanged);
}
