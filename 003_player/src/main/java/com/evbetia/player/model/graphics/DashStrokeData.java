/*
 * Solid stroke with added dash and gap lengths, registered under its own type name.
 */
package com.evbetia.player.model.graphics;

import com.google.gson.annotations.Expose;

public class DashStrokeData extends SolidStrokeData {

	public static final String TYPE = "SolidColorDash";

	@Expose
	public int dash;
	@Expose
	public int gap;
	
	@Override
	public String getObjectType() {
		return TYPE;
	}
}
