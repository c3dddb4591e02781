/*
 * View showing a progress text with current and total counts.
 */
package com.evbetia.player.ui.view;

public interface ILoadingView extends IView {

	void setProgress(String text, int current, int total);

}
