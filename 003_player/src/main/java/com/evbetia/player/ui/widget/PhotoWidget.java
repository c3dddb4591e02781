/*
 * When a photo stops playing, its play counter is closed. The total time and start count are
 * reported to the root along with the photo's size, and then the counter is cleared.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.MediaWidgetModel;
import com.evbetia.player.ui.widget.base.IWidgetContainer;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;
import com.evbetia.player.util.TimeCounter;

public class PhotoWidget extends ImageWidgetBase<PhotoWidgetModel> {
	@Override
	protected void reportPlayEnd() {
		TimeCounter pc = getPlayCounter();
		pc.end();

		IWidgetContainer parent = getParent();
		RootWidget root = (parent != null) ? parent.getRoot() : null;
		
		// A report is sent only when there is a root, reporting is enabled and at least one play
		// was counted. The reset below runs in every case, so counts never carry over to the next
		// play.
		if(parent != null && parent.getRoot() != null && root.isPlayReportEnabled() && pc.getCount() > 0) {
			MediaWidgetModel<?> mediaModel = getModel();
			root.reportPlay(getModel().getKey(), mediaModel.getWidth(), mediaModel.getHeight(), pc.getTotalTime(), pc.getCount());
		}

		pc.reset();
	}
}
