/*
 * Adds exposed speed and animation type settings to the list text format.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;

public class RollingTextFormatData extends TextListFormatData {

	@Expose
	public int speed;
	
	@Expose
	public String animationType;

	
}
