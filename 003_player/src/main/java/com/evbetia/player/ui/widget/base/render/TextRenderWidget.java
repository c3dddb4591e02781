/*
 * Declares a TextWidget subclass that overrides and adds nothing of its own.
 */
package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.ui.widget.TextWidget;

public class TextRenderWidget extends TextWidget
{
    
}
