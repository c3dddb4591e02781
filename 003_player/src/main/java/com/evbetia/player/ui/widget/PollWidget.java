/*
 * A browser widget for poll models. It uses 60 * 1000 as the reload interval whenever the base
 * interval is zero or less.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.PollWidgetModel;
import com.evbetia.player.ui.widget.base.BrowserWidget;

public class PollWidget extends BrowserWidget<PollWidgetModel> {

	@Override
	protected int getReloadInterval() {
		int interval = super.getReloadInterval();
		if (interval <= 0) {
			interval = 60 * 1000;
		}
		return interval;
	}
}
