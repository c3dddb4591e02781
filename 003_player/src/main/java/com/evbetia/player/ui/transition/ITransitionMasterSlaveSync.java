/*
 * Collects readiness reports, keyed by model id, for a grouped transition.
 */
package com.evbetia.player.ui.transition;

public interface ITransitionMasterSlaveSync {
	
	public abstract void onTransitionReady(String slaveModelId);

}
