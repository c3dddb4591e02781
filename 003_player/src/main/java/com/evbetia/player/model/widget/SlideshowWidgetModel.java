/*
 * Slideshow widget model: a container widget that adds only a no-argument constructor.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.widget.base.ContainerWidgetModel;

public class SlideshowWidgetModel extends ContainerWidgetModel<SlideshowWidgetModel> {

    public SlideshowWidgetModel() {
    }
}
