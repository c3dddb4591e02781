/*
 * Runs a slideshow over a Twitter group's media widgets and re-initialises it from the model's
 * media collection whenever an update carries changes.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.twitter.TwitterGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

/**
 * Slideshow implementation for Twitter widgets with photo attachments.
 */
public class TwitterGroupWidget extends SlideshowWidgetBase<TwitterGroupWidgetModel> {

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends TwitterGroupWidgetModel> update) {
        // An update without changes, a null model or a missing media collection leaves the current
        // iterator untouched, and the base update runs in every case.
        if(update.hasUpdate()) {
            TwitterGroupWidgetModel model = getModel();
            WidgetCollection media = model != null ? model.getMediaWidgets() : null;
            if(media != null) {
                // re-initialize the slideshow with the current media widgets
                init(media.getIterator());
            }
        }
        super.updateItemView(update);
    }
}
