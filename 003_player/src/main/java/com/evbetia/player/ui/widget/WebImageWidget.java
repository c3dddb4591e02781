package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;

/**
 * UI Implementation of the {@link WebImage} 
 */
public class WebImageWidget extends ImageWidgetBase<WebImage> {   
}
