/*
 * Switches a JavaFX container from an old presenter to a new one, with optional fade animations
 * and optional waiting on an external sync partner. invoke stores the container, end listener,
 * configuration and both presenters, then asks each presenter to prepare; the presenters report
 * back through onSuspended and onPrepared, and these callbacks run on the FX thread. Once both
 * sides are ready, runTransitions starts the animations at once or waits for onExternalReady.
 * Finished animations are counted by AnimationFinishHandler, which clears the shared state and
 * calls the end listener with the elapsed milliseconds. The instant path in offTransiitonInvoker
 * ends the transition without animation.
 */
package com.evbetia.player.platform.impl.ui;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.bridge.PaneViewBridge;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionConfiguration;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

import java.lang.reflect.Method;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

public class PresenterTransition extends Loggable implements ITransitionable.OnPrepareListener, ITransitionable.OnSuspendListener, IPresenterTransition {
	/**
	 * Set per transition by invoke and nulled by clean, so a null value here marks an idle or
	 * cancelled transition.
	 */
	ITransitionEndListener transitionEndListener;
	ContainerView.ContainerViewBridge parentBridge;
	Pane parentView;
	TransitionConfiguration transitionConf;
	/**
	 * Set in runActualTransitions and used to report the elapsed time to the end listener.
	 */
	long animationStart;
	
	/**
	 * The single instance, aminationListener, is the onFinished handler for every animation this
	 * class plays.
	 */
	class AnimationFinishHandler implements EventHandler<ActionEvent> {
		/** number of finished animation */
		int finishCount = 0;
		
		/* reset data */
		public void clear() {
			finishCount = 0;
		}
		
	    @Override
		public void handle(ActionEvent event) {
			Transition animation = (Transition)event.getSource();
			// clean nulls these fields, so a finish event that arrives after reset or completion
			// is ignored.
			if ((transitionConf == null) || 
					(parentView == null) || 
					(transitionEndListener == null)) {
				if (isLogTrace()) {
					logTrace("onAnimationEnd: transition cancelled, skip");
				}
				return;
			}
			// Events from animations that are not part of the current configuration, such as a
			// stale animation, are dropped without counting.
			if ((animation == transitionConf.animationIn) ||
					(animation == transitionConf.animationOut)) {
				// ok
			} else {
				logWarning("onAnimationEnd: unexpect animation event");
				return;
			}
			finishCount += 1;
			
			// The target is computed when each animation finishes: with both presenters and both
			// animations it is 2, so the first finish logs "finished 1 of 2" and only the second
			// notifies; in every other case one finish is enough.
			int expectedFinishCount = 1;
			if ((fromPresenter != null) && 
					(transitionConf.animationOut != null) &&
					(toPresenter != null) && 
					(transitionConf.animationIn != null)) {
				// 2 transitions
				expectedFinishCount = 2;
			}
			
			// check finish count
			if (finishCount == expectedFinishCount) {
				// done
				if (isLogTrace()) {
					logTrace("onAnimationEnd - ready, invoking listener");
				}
				// The values are copied into locals because clean nulls the fields before the
				// listener is called.
				ITransitionEndListener transitionEndListener = PresenterTransition.this.transitionEndListener;
				IModelPresenter<?> fromPresenter = PresenterTransition.this.fromPresenter;
				IModelPresenter<?> toPresenter = PresenterTransition.this.toPresenter;
				clean();
				transitionEndListener.onTransitionEnd(
							fromPresenter,
							toPresenter,
							System.currentTimeMillis() - animationStart, false);
			} else {
				if (isLogTrace()) {
					logTrace("onAnimationEnd: finished " + finishCount + " of " + expectedFinishCount + " animations");
				}
			}
		}
		
	};
	
	/**
	 * Create default OUT - > IN transition configuration.
	 */
	@Override
	public ITransitionConfiguration createDefaultConfiguration() {
		// Both fades last the 1000 ms default.
		ITransitionConfiguration conf = new TransitionConfiguration(TransitionType.COVER);
		conf.createDefaultInAnimation();
		conf.createDefaultOutAnimation();
		return conf;
	}

	@Override
	public ITransitionConfiguration createDefaultConfiguration(long duration) {
		ITransitionConfiguration conf = new TransitionConfiguration(TransitionType.COVER);
		// The out fade is 200 ms shorter than the in fade and neither goes below zero: 500 gives
		// in 500 and out 300, 100 gives in 100 and out 0, and -50 gives 0 for both.
		conf.createDefaultInAnimation(Math.max(duration, 0));
		conf.createDefaultOutAnimation(Math.max(duration - 200, 0));
		return conf;
	}

	/**
	 * Create OUT - > IN transition configuration with no animation attached.
	 */
	@Override
	public ITransitionConfiguration createEmptyConfiguration(TransitionType transitionType) {
		return new TransitionConfiguration(transitionType);
	}
	
	/**
	 * runActualTransitions reads these public fields and can replace or null them, so a
	 * configuration passed to invoke may be changed by the transition.
	 */
	public static class TransitionConfiguration implements ITransitionConfiguration {
		public Transition animationIn;
		public Transition animationOut;
		public TransitionType transitionType;
		
		private TransitionConfiguration(TransitionType transitionType) {
			this.transitionType = transitionType;
		}
		
		@Override
		public void createDefaultInAnimation() {
			createDefaultInAnimation(1000);
		}
		
		@Override
		public void createDefaultInAnimation(long duration) {
			animationIn = createDefaultAnimation_In(duration);
		}
		
		@Override
		public void createDefaultOutAnimation() {
			createDefaultOutAnimation(1000);
		}
		
		@Override
		public void createDefaultOutAnimation(long duration) {
			animationOut = createDefaultAnimation_Out(duration);
		}
		
		@Override
		public TransitionType getTransitionType() {
			return transitionType;
		}
		
		protected static Transition createDefaultAnimation_Out() {
			return createDefaultAnimation_Out(1000);
		}
		
		protected static Transition createDefaultAnimation_In() {
			return createDefaultAnimation_In(1000);
		}
		
		/**
		 * The out fade takes opacity from 1 to 0 and the in fade from 0 to 1; the node is bound
		 * later by runTransition.
		 */
		protected static Transition createDefaultAnimation_Out(long duration) {
			FadeTransition animationOut = new FadeTransition(Duration.millis(duration));
			animationOut.setInterpolator(Interpolator.EASE_IN);
			animationOut.setFromValue(1.0f);
			animationOut.setToValue(0.0f);
			return animationOut;
		}
		
		protected static Transition createDefaultAnimation_In(long duration) {
			FadeTransition animationIn = new FadeTransition(Duration.millis(duration));
			animationIn.setInterpolator(Interpolator.EASE_IN);
			animationIn.setFromValue(0.0f);
			animationIn.setToValue(1.0f);
			return animationIn;
		}
	}
	
	//-----------------------------------------------------------------------
	//								Implementation
	//-----------------------------------------------------------------------
	private void setNode(Transition transition, Node node) {
		// FadeTransition is bound directly; any other type is bound through a public setNode(Node)
		// found by reflection, and if that fails the error is logged and the animation plays
		// without a node.
		if (transition instanceof FadeTransition) {
			((FadeTransition) transition).setNode(node);
		} else {
			logWarning("transition " + transition + " is not explicitly defined");
			try {
				Method setNode = transition.getClass().getMethod("setNode", Node.class);
				setNode.invoke(transition, node);
			} catch (Exception ex) {
				logError("transition " + transition + " does not support setNode");
			}
		}
	}

	
	/** flag to indicate, that transaction waits for external synchronization */
	boolean waitForExternalReady = false;
	/** flag to indicate, that transaction waits for internal synchronization to start animation */
	boolean internalTransitionReady = false;
	/** flag to indicate, that transaction waits for external synchronization to start animation */
	boolean externalTransitionReady = false;
	/** external synchronization interface */
	ITransitionMasterSlaveSync externalSync = null;
	/** model id for external synchronization */
	String slaveModelId;
	
	IModelPresenter<?> fromPresenter;
	boolean fromReady = false;
	IModelPresenter<?> toPresenter;
	boolean toReady = false;
	boolean effectsEnabled = true;
	
	@Override
	public void setBackground(Object background) {
		// A non-null background is logged as an error, and the stored background is set to null
		// whatever the argument.
		if (background != null) {
			logError("can't set bacgkround " + background);
		}
		transitionBackground = null;
	}
	
	@Override
	public Object getBackground() {
		return transitionBackground;
	}
	
	BackgroundFill transitionBackground;
	
	/**
	 * Create default cover transition
	 */
	public PresenterTransition() {
	}

	
	public PresenterTransition(int backgroundColor) {
	}

	public void setEffectsEnabled(boolean enabled) {
		effectsEnabled = enabled;
	}
	
	public boolean getEffectsEnabled() {
		return effectsEnabled;
	}
	
	/**
	 * Stops any running animations, then clears all per-transition state; the current end listener
	 * is not notified.
	 */
	public void reset() {
		if (transitionConf != null) {
			if (transitionConf.animationIn != null) {
				transitionConf.animationIn.stop();
			}
			if (transitionConf.animationOut != null) {
				transitionConf.animationOut.stop();
			}
		}
		clean();
	}
	
	private void clean() {
		// Resets the finish count so that a new transition starts counting at zero.
		aminationListener.clear();
		if (transitionConf != null) {
			Transition animationIn = transitionConf.animationIn;
			Transition animationOut = transitionConf.animationOut;
		}
		transitionEndListener = null;
		parentView = null;
		transitionConf = null;
		fromPresenter = null;
		toPresenter = null;
		fromReady = false;
		toReady = false;
	}
	
	@Override
	public void invoke(
			IContainerView parentView,
			ITransitionEndListener transitionEndListener,
			ITransitionConfiguration transitionConf, 
			IModelPresenter<?> oldPresenter,
			IModelPresenter<?> newPresenter) {
		if (isLogTrace()) {
			logTrace("invoke - suspending old and preparing new view");
		}
		// Cancels any transition still in progress before the new state is stored.
		reset();
		// The container must be a ContainerView.ContainerViewBridge whose view is a Pane, and the
		// configuration must be a non-null TransitionConfiguration, or the casts and
		// getTransitionType call fail.
		this.parentBridge = (ContainerView.ContainerViewBridge) parentView;
		this.parentView = (Pane)parentBridge.getContainerView();
		this.transitionEndListener = transitionEndListener;
		this.transitionConf = (TransitionConfiguration)transitionConf;
		this.fromPresenter = oldPresenter;
		this.toPresenter = newPresenter;
		// Each present presenter is asked to prepare with this object as its listener; a missing
		// presenter counts as ready at once.
		if (fromPresenter != null) {
			if (isLogTrace()) {
				logTrace("invoke: prepareTransitionFrom");
			}
			fromPresenter.prepareTransitionFrom(this, transitionConf.getTransitionType());
		} else {
			if (isLogTrace()) {
				logTrace("invoke: no fromPresenter,  fromReady=true");
			}
			fromReady = true;
		}
		if (toPresenter != null) {
			if (isLogTrace()) {
				logTrace("invoke: prepareTransitionTo");
			}
			toPresenter.prepareTransitionTo(this, transitionConf.getTransitionType());
		} else {
			if (isLogTrace()) {
				logTrace("invoke: no toPresenter,  toReady=true");
			}
			toReady = true;
		}
	}
	
	/**
	 * Marks the old side as ready and starts the transitions once the new side is ready too.
	 */
	Runnable onSuspendReady = new Runnable() {
		@Override
		public void run() {
			if (isLogTrace()) {
				logTrace("onSuspendReady");
			}
			if (fromReady) {
				logError("onSuspendReady called twice");
			}
			fromReady = true;
			if (fromReady && toReady) {
				runTransitions();
			} else {
				if (isLogTrace()) {
					logTrace("onSuspendReady: from is not ready, postponing to onPrepareReady");
				}
			}
		}
	};
	
	/**
	 * The new side's counterpart to onSuspendReady; whichever of the two runs last calls
	 * runTransitions.
	 */
	Runnable onPrepareReady = new Runnable() {
		@Override
		public void run() {
			if (isLogTrace()) {
				logTrace("onPrepareReady");
			}
			if (toReady) {
				logError("onPrepareReady called twice");
			}			
			toReady = true;
			if (fromReady && toReady) {
				runTransitions();
			}
		}
	};
	
	@Override
	public void onSuspended(ITransitionable presenter) {
		// Callbacks from presenters other than the current ones are ignored.
		if (presenter == fromPresenter) {
			runAction(fromPresenter, presenter, onSuspendReady);
		}
	}

	@Override
	public void onPrepared(ITransitionable presenter) {
		if (presenter == toPresenter) {
			runAction(toPresenter, presenter, onPrepareReady);
		}
	}
	
	/**
	 * Drops the callback when no transition is active; otherwise runs it directly on the FX thread
	 * or posts it through the container bridge from other threads.
	 */
	protected void runAction(ITransitionable expectedPresenter, ITransitionable actualPresenter, Runnable action) {
		if (actualPresenter == expectedPresenter) {
			if (parentView != null) {
				if (Platform.isFxApplicationThread()) {
					action.run();
				} else {
					parentBridge.post(action);
				}
			}
		}
	}
	
	/**
	 * Marks the internal side as ready and tells the external sync partner, if there is one, using
	 * the slave model id.
	 */
	protected void runTransitions() {
		if (isLogTrace()) {
			logTrace("runTransitions");
		}
		internalTransitionReady = true;
		if (externalSync != null) {
			if (isLogTrace()) {
				logTrace("externalSync.onTransitionReady");
			}
			externalSync.onTransitionReady(slaveModelId);
		}
		// Without external waiting the animations start now; with waiting they start here only if
		// onExternalReady came first, and otherwise onExternalReady starts them. Both flags are
		// then cleared for the next round.
		if (!waitForExternalReady || 
				(internalTransitionReady && externalTransitionReady) ) {
			runActualTransitions();
			externalTransitionReady = false;
			internalTransitionReady = false;
		}
	}

	private void runActualTransitions() {
		if (isLogTrace()) {
			logTrace("runActualTransitions");
		}
		// A transition cancelled by reset has no container, so nothing is run and no listener is
		// called.
		if (parentView == null) {
			if (isLogTrace()) {
				logTrace("parentView is null, exiting");
			}
			return;
		}
		animationStart = System.currentTimeMillis();
		if (fromPresenter != null) {
			// Both presenters are told before any visibility or animation change is made.
			fromPresenter.beforeTransitionFrom(transitionConf.transitionType);
		}
		if (toPresenter != null) {
			toPresenter.beforeTransitionTo(transitionConf.transitionType);
		}
		if (effectsEnabled) {
			// When the new presenter cannot take the requested type, only a COMPLEX fade-out of
			// the old view over the already shown and started new view is tried; otherwise the
			// switch is instant.
			if ((toPresenter != null) && !toPresenter.canTransitTo(transitionConf.transitionType)) {
				// target transition required
				boolean canTransitFrom = (fromPresenter == null) ||
					fromPresenter.canTransitFrom(TransitionType.COMPLEX);
				if (canTransitFrom) {
					if (fromPresenter == null) {
						offTransiitonInvoker.run();
					} else {
						IView fromView = fromPresenter.getView();
						// The old view is brought to the front so that its fade-out uncovers the
						// new view below it.
						fromView.bringToFront();
						// The configuration is changed to a 1000 ms fade-out with no in animation,
						// so the finish handler waits for one animation.
						Transition animationOut = TransitionConfiguration.createDefaultAnimation_Out();
						transitionConf.animationOut = animationOut;
						transitionConf.animationIn = null;
						IView toView = toPresenter.getView();
						toView.setAlpha(1.0f);
						toView.setVisible(true);
						toPresenter.start();
						runTransition(fromPresenter, animationOut);
					}
				} else {
					offTransiitonInvoker.run();
				}
			} else {
				if (fromPresenter != null) {
					// An old presenter that cannot leave with this type loses its out animation.
					if (!fromPresenter.canTransitFrom(transitionConf.transitionType)) {
						// from does not support suspend out
						transitionConf.animationOut = null;
					}
					if (transitionConf.animationOut != null) {
						runTransition(fromPresenter, transitionConf.animationOut);
					} else {
						internalTransitionReady = true;
					}
				}
				if ((toPresenter != null) && (transitionConf.animationIn != null)) {
					IView toView = toPresenter.getView();
					// The new view is made visible before its fade-in so the animation can show
					// it.
					toView.setVisible(true);
					runTransition(toPresenter, transitionConf.animationIn);
				} else if ((fromPresenter == null) || (transitionConf.animationOut == null)) {
					offTransiitonInvoker.run();
				}
			}
		} else {
			offTransiitonInvoker.run();
		}
	}
	
	/**
	 * Hides and stops the old presenter, shows the new one at full opacity, then notifies the end
	 * listener directly; clean is not called on this path.
	 */
	Runnable offTransiitonInvoker = new Runnable() {
		@Override
		public void run() {
			if (fromPresenter != null) {
				IView fromView = fromPresenter.getView();
				fromView.setVisible(false);
				fromPresenter.stop();
			}
			
			if (toPresenter != null) {
				IView toView = toPresenter.getView();
				toView.setAlpha(1.0f);
				toView.setVisible(true);
			}
			
			transitionEndListener.onTransitionEnd(
					fromPresenter,
					toPresenter,
					System.currentTimeMillis() - animationStart, false);
		}
	};
	
	/**
	 * Every animation reports to the same finish handler, and the presenter's view is converted to
	 * a JavaFX node before it is bound.
	 */
	protected void runTransition(IModelPresenter<?> view, Transition animation) {
		animation.setOnFinished(aminationListener);
		setNode(animation, PlatformImpl.convertView(view.getView()));
		animation.play();
	}
	
	AnimationFinishHandler aminationListener = new AnimationFinishHandler();
	
	/**
	 * Starts the animations only if the internal side is already ready; otherwise the flag is kept
	 * until runTransitions is called.
	 */
	@Override
	public void onExternalReady() {
		externalTransitionReady = true;
		if (internalTransitionReady) {
			runActualTransitions();
			externalTransitionReady = false;
			internalTransitionReady = false;
		}
	}
	
	@Override
	public void setExternalSync(ITransitionMasterSlaveSync externalSync, String slaveId) {
		if (externalSync != null) {
			this.externalSync = externalSync;
			this.slaveModelId = slaveId;
			waitForExternalReady = true;
		}
	}
	
	@Override
	public ITransitionMasterSlaveSync getExternalSync() { 
		return externalSync;
	}
	
	PaneViewBridge backgroundView;
}
