package com.evbetia.player.ui.transition;

/**
 * One transition's type together with its in and out animations.
 */
public interface ITransitionConfiguration {
	
	/**
	 * Used by the no-argument createDefaultInAnimation and createDefaultOutAnimation.
	 */
	public final static int DEFAULT_TRANSITION_DURATION = 1000;
	
	/**
	 * Returns the type of transition
	 * 
	 * @return the type of transition
	 */
	public abstract TransitionType getTransitionType();
	
	/**
	 * Creates default IN animation for specified duration
	 *  
	 * @param duration animation duration
	 */
	public abstract void createDefaultInAnimation(long duration);
	
	/**
	 * Creates default IN animation for the DEFAULT duration
	 * 
	 * @see #DEFAULT_TRANSITION_DURATION
	 */
	public abstract void createDefaultInAnimation();
	
	/**
	 * Creates default OUT animation for specified duration
	 * 
	 * @param duration animation duration
	 */
	public abstract void createDefaultOutAnimation(long duration);
	
	/**
	 * Creates default OUT animation for the DEFAULT duration
	 * 
	 * @see #DEFAULT_TRANSITION_DURATION
	 */
	public abstract void createDefaultOutAnimation();

}
