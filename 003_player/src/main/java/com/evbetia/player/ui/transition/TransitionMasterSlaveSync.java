/*
 * Waits until the master and every slave have reported ready, then calls onExternalReady on each
 * of their transitions. Entries are keyed by model id; the master is put last, so it replaces a
 * slave with the same id.
 */
package com.evbetia.player.ui.transition;

import java.util.ArrayList;
import java.util.HashMap;

public class TransitionMasterSlaveSync implements ITransitionMasterSlaveSync {

	private final HashMap<String, IPresenterTransition> notReadyTransitionMap = new HashMap<String, IPresenterTransition>();
	private ArrayList<IPresenterTransition> readyTransitions = new ArrayList<IPresenterTransition>(); 

	public TransitionMasterSlaveSync(ITransitionMasterSlave master, ArrayList<ITransitionMasterSlave> slavesList) {
		for (ITransitionMasterSlave slave: slavesList) {
			notReadyTransitionMap.put(slave.getModelId(), slave.getTransition());
		}
		
		notReadyTransitionMap.put(master.getModelId(), master.getTransition());
	}

	@Override
	public void onTransitionReady(String slaveModelId) {
		IPresenterTransition transtition = null;
		
		boolean last = false;
		
		synchronized (notReadyTransitionMap) {
			transtition = notReadyTransitionMap.remove(slaveModelId);
			
			if (transtition != null) {
				readyTransitions.add(transtition);
			}
			
			// True only for the call that empties the map, so release happens once; with a master
			// and two slaves, the third distinct id triggers it, while unknown or repeated ids do
			// nothing.
			last = ((transtition != null) && notReadyTransitionMap.isEmpty());
		}
		
		if (last) {
			for (IPresenterTransition transition: readyTransitions) {
				transition.onExternalReady();
			}
		}
	}
	
}
