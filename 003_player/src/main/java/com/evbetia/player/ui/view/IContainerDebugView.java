/*
 * Container view whose layout statistics can be reset.
 */
package com.evbetia.player.ui.view;

public interface IContainerDebugView extends IContainerView {

	void resetLayoutStat();

}
