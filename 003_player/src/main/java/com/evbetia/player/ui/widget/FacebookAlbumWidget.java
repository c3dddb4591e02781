/*
 * Plays a Facebook album's media as a slideshow. Any message text is first passed through
 * FacebookGraph's cleanup and then through the base class cleanup.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class FacebookAlbumWidget extends SlideshowWidgetBase<FacebookAlbumWidgetModel> {

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends FacebookAlbumWidgetModel> newData) {
		// The iterator is rebuilt only for updates that carry changes, and before the base update.
		// A missing model or missing media leaves the old iterator in place.
		if(newData.hasUpdate()) {
			FacebookAlbumWidgetModel model = getModel();
			WebMediaCollection media = (model != null) ? model.getMedia() : null;
			if(media != null) {
				init(media.getIterator());
			}
		}
		super.updateItemView(newData);
	}
	
	@Override
	protected String getSafeMessage(String value) {
		return super.getSafeMessage(FacebookGraph.getSafeMessage(value));
	}
}
