/*
 * Plays the model's collection of Instagram widgets as a slideshow.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.instagram.InstagramGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class InstagramGroupWidget extends SlideshowWidgetBase<InstagramGroupWidgetModel> {

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends InstagramGroupWidgetModel> newData) {
		// The slideshow is re-initialized only when the update carries a change, before the base
		// update. A null model or collection leaves the current iterator unchanged.
		if(newData.hasUpdate()) {
			InstagramGroupWidgetModel model = getModel();
			WidgetCollection instagrams = (model != null) ? model.getMediaWidgets() : null;
			if(instagrams != null) {
				init(instagrams.getIterator());
			}
		}
		super.updateItemView(newData);
	}
}
