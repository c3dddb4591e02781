/*
 * Video view driven by a presenter: set a listener, call init, then beforeStart and start, and
 * stop to end playback. Leaving a transition uses suspend and canTransitFrom, both with an
 * animated flag. The listener reports prepared, suspended, play start with the video size, play
 * end with a play counter, and errors.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public interface IVideoPresenterView  extends IView {

	public interface IVideoPlayerListener {
		void onPrepared();
		void onSuspended();
		void onPlayStarting(int videoWidth, int videoHeight);
		void onPlayEnd(TimeCounter counter);
		void onPlayError(String what, int extra1, int extra2);
	}

	void setPlayListener(IVideoPlayerListener listener);
	void init();
	void suspend(boolean animated);
	void beforeStart();
	void start();
	void stop();
	boolean canTransitTo();
	boolean canTransitFrom(boolean animated);
	void beforeTransitionTo(TransitionType transitionType);
	void beforeTransitionFrom(TransitionType transitionType);
	void updateRootScale(float scaleHorizontal, float scaleVertical, float x, float y);
	void setRootScale(float scaleHorizontal, float scaleVertical, float x, float y);
	boolean isCreateAheadMode();
	void setKeepAspectRatio(boolean value);
	void setVolume(float value);
	File getMedia();

}
