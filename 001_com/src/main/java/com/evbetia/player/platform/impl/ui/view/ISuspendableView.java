/*
 * Lets callers pause and resume a view's layout and ask whether it is paused.
 */
package com.evbetia.player.platform.impl.ui.view;

public interface ISuspendableView
{
	boolean suspendLayout(boolean suspend);
	boolean isLayoutSuspended();
}
