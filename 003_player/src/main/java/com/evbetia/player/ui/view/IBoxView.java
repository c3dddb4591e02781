/*
 * Container view with an alignment setting and a view passed to setSpaceFill.
 */
package com.evbetia.player.ui.view;

public interface IBoxView extends IContainerView {

	void setAlign(Alignment alignment);

	void setSpaceFill(IView view);
}
