/*
 * Plays the model's collection of album widgets as a slideshow.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class FacebookAlbumGroupWidget extends SlideshowWidgetBase<FacebookAlbumGroupWidgetModel> {
	protected void updateItemView(ModelUpdateInfo<? extends FacebookAlbumGroupWidgetModel> newData) {
		// The slideshow is re-initialized from the collection only when the update carries a
		// change. This happens before the base update runs. A null model or collection leaves the
		// current iterator in place.
		if(newData.hasUpdate()) {
			FacebookAlbumGroupWidgetModel model = getModel();
			WidgetCollection albums = (model != null) ? model.getMediaWidgets() : null;
			if(albums != null) {
				init(albums.getIterator());
			}
		}
		super.updateItemView(newData);
	}
}
