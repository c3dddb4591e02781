/*
 * A model element whose display name is fixed at construction, falling back to the class-derived
 * name when that name is null.
 */
package com.evbetia.player.model.base;

public class InternalElement extends ModelElement<InternalElement> {
	String displayName = null;

	public InternalElement(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return (displayName != null) ? displayName : super.getDisplayName();
	}
}
