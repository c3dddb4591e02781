/*
 * Photo widget model adding only a no-argument constructor to MediaWidgetModel.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.widget.base.MediaWidgetModel;

public class PhotoWidgetModel extends MediaWidgetModel<PhotoWidgetModel> {

    public PhotoWidgetModel() {
    }
}
