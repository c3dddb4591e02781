/*
 * Scalable region view that loads a URL, can be stopped or destroyed and reports whether it is an
 * overlay.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.ui.widget.base.IScalable;

public interface IWebPageView extends IView, IRegionView, IScalable {

	void loadUrl(String url);

	void destroy();

	void stop();

	boolean isOverlay();

}
