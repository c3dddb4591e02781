/*
 * A webpage widget that adds nothing to the browser widget base.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.widget.base.BrowserWidgetModel;

public class WebpageWidgetModel extends BrowserWidgetModel<WebpageWidgetModel> {
}
