/*
 * Controls text whose content and scale can be updated, with pause, resume and terminate.
 */
package com.evbetia.player.ui.view;

public interface IRollingTextPresenter {

	void terminate();

	void resume();

	void pause();

	void updateText(CharSequence text);

	void updateScale(float scaleHorizontal, float scaleVertical);

	IView getView();

}
