/*
 * Callback after a transition between two presenters, with its duration and a cancelled flag.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;

public interface ITransitionEndListener {
	
	public abstract void onTransitionEnd(IModelPresenter<?> prevPresenter, IModelPresenter<?> nextPresenter, long duration, boolean cancelled);

}
