/*
 * A rolling text widget for RSS models; every behaviour comes from RollingTextWidgetBase.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.RssWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

public class RssWidget extends RollingTextWidgetBase<RssWidgetModel> {	
	
}
