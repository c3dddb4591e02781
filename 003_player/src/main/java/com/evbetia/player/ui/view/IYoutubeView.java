/*
 * Region view for a video named by videoId, with start, stop, destroy, an overlay flag and a
 * listener for shown errors.
 */
package com.evbetia.player.ui.view;

public interface IYoutubeView extends IRegionView {

	interface YoutubeErrorListener {
		void onShowError(String text);
	}

	void setErrorListener(YoutubeErrorListener errorListener);

	void start();
	void stop();
	void destroy();
	String videoId();
	boolean isOverlay();

}
