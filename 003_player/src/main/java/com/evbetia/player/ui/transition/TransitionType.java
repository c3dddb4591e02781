/*
 * Transition kinds; COVER makes video suspension and transit-from checks non-animated.
 */
package com.evbetia.player.ui.transition;

public enum TransitionType {
	
	COVER,
	COMPLEX;
	

}
