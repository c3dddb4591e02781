package com.evbetia.player.platform.impl.ui.view.win.d3d;

/**
 * Set callback on playback events and custom error states to
 * update async UI
 */
public interface IWinNativeVideoCallback {
	
	/**
	 * VideoCallback moves every method except onDestroy onto the FX thread.
	 */
	void onReady();
	void onEvent(int code, long nCode);
	void onError(int code, long nCode, long nParam, String error);
	void onDestroy();
	
}
