/*
 * Plays an Instagram model's media items as a slideshow.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class InstagramWidget extends SlideshowWidgetBase<InstagramWidgetModel> {

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends InstagramWidgetModel> newData) {
		// The iterator is rebuilt only on updates that carry a change, before the base update. A
		// missing model or missing media leaves the old one in place.
		if(newData.hasUpdate()) {
			InstagramWidgetModel model = getModel();
			WebMediaCollection media = (model != null) ? model.getMedia() : null;
			if(media != null) {
				init(media.getIterator());
			}
		}
		super.updateItemView(newData);
	}
}
