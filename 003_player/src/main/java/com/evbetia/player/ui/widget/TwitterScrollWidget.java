package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.twitter.TwitterScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * UI Implementation of the {@link TwitterScrollWidgetModel} 
 */
public class TwitterScrollWidget extends RollingTextWidgetBase<TwitterScrollWidgetModel> {}
