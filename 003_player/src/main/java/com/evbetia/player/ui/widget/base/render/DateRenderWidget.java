/*
 * Declares a ClockWidget subclass that overrides and adds nothing of its own.
 */
package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.ui.widget.ClockWidget;

public class DateRenderWidget extends ClockWidget
{
    
}
