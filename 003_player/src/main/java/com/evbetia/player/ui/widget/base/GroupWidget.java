/*
 * Group widget bound to GroupWidgetModel, with all behaviour inherited.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.widget.base.GroupWidgetModel;

public class GroupWidget extends GroupWidgetBase<GroupWidgetModel> { }
