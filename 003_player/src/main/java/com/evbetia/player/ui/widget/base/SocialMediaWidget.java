/*
 * A group widget bound to the social media model, adding nothing.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.widget.base.SocialMediaWidgetModel;

public class SocialMediaWidget extends GroupWidgetBase<SocialMediaWidgetModel> {
}
