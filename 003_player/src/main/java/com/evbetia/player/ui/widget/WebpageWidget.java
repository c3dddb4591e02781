package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.WebpageWidgetModel;
import com.evbetia.player.ui.widget.base.BrowserWidget;

/**
 * UI Implementation of the {@link WebpageWidgetModel} 
 */
public class WebpageWidget extends BrowserWidget<WebpageWidgetModel> {}
