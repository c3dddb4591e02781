/*
 * Two-phase transition handshake for presenters: prepare calls take a listener to be called back
 * once prepared or suspended, before calls announce the coming transition, and can calls ask
 * whether it is possible for a given type.
 */
package com.evbetia.player.ui.transition;

public interface ITransitionable {

	public void prepareTransitionTo(OnPrepareListener preparedListener, TransitionType transitionType);
	public void prepareTransitionFrom(OnSuspendListener suspendedListener, TransitionType transitionType);

	public void beforeTransitionTo(TransitionType transitionType);
	public void beforeTransitionFrom(TransitionType transitionType);

	public boolean canTransitTo(TransitionType transitionType);
	public boolean canTransitFrom(TransitionType transitionType);

	public interface OnPrepareListener {
		void onPrepared(ITransitionable presenter);
	}

	public interface OnSuspendListener {
		void onSuspended(ITransitionable presenter);
	}

}
