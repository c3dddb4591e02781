package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.TickerWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * UI Implementation of the {@link TickerWidgetModel} 
 */
public class TickerWidget extends RollingTextWidgetBase<TickerWidgetModel> {}
