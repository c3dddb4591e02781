/*
 * Participant in a grouped transition, identified by model id, possibly slave to a master id,
 * owning its transition.
 */
package com.evbetia.player.ui.transition;

public interface ITransitionMasterSlave {
	
	public abstract String getModelId();
	public abstract String getMasterId();
	public abstract boolean isSlave();
	public abstract void startTransition(ITransitionMasterSlaveSync sync);
	public abstract IPresenterTransition getTransition();
	public abstract void onExternalReady();

}
