/*
 * Contract for a transition effect between two model presenters in a container: callers obtain a
 * configuration, then call invoke with the container, both presenters and an end listener.
 * setExternalSync ties it to a shared sync under a slave model id, and onExternalReady is what
 * that sync calls once every participant is ready.
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.view.IContainerView;

public interface IPresenterTransition {
	
	public abstract ITransitionConfiguration createDefaultConfiguration();
	
	public abstract ITransitionConfiguration createDefaultConfiguration(long duration);
	
	public abstract ITransitionConfiguration createEmptyConfiguration(TransitionType type);
	
	public abstract void setBackground(Object value);
	
	public abstract Object getBackground();
	
	public abstract void setEffectsEnabled(boolean value);
	
	public abstract boolean getEffectsEnabled();

	
	public abstract void reset();
	
	public abstract void invoke(IContainerView container, ITransitionEndListener endListener, 
									ITransitionConfiguration config, IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter);
	
	public abstract void onExternalReady();
	
	public abstract void setExternalSync(ITransitionMasterSlaveSync sync, String slaveModelId);
	
	public abstract ITransitionMasterSlaveSync getExternalSync();

}
