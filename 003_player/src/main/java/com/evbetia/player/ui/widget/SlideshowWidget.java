/*
 * Shows the model's child items as a slideshow. Each update wraps the current children in a new
 * list iterator and passes it to the slideshow base. Item text is filtered first by the Facebook
 * Graph rule and then by the base rule.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.base.ListWidgetModelIterator;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

/**
 * UI Implementation of the {@link SlideshowWidgetModel} 
 */
public class SlideshowWidget extends SlideshowWidgetBase<SlideshowWidgetModel> {

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends SlideshowWidgetModel> update) {
        SlideshowWidgetModel model = getModel();
        // With a null model, the previous iterator stays in place and only the base update runs.
        if (model != null) {
            ListWidgetModelIterator timelineIterator = new ListWidgetModelIterator(true);
            timelineIterator.setItems(model.getChildren());
            // set model reference to the collection of raw items
            this.init(timelineIterator);
        }
        super.updateItemView(update);
    }

    @Override
    protected String getSafeMessage(String content) {
    	return super.getSafeMessage(FacebookGraph.getSafeMessage(content));
    }

}
