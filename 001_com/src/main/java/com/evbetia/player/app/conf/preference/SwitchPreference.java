/*
 * Boolean preference that by default shares one static SwitchPreferenceStoreEditFactory across
 * instances, with a second constructor accepting any SwitchPreferenceEditFactory.
 */
package com.evbetia.player.app.conf.preference;

import com.evbetia.player.app.view.preference.SwitchPreferenceEditFactory;

public class SwitchPreference extends Preference<Boolean> {
	final static SwitchPreferenceEditFactory
		SWITCH_PREFERENCE_EDIT_FACTORY = new SwitchPreferenceEditFactory.SwitchPreferenceStoreEditFactory();
	
	public SwitchPreference(PreferenceCategory category, String preferenceKey, String label, String description) {
		super(category, preferenceKey, label, description, SWITCH_PREFERENCE_EDIT_FACTORY);
	}

	/**
	 * Lets a caller supply its own switch editor factory instead of the shared one.
	 */
	public SwitchPreference(PreferenceCategory category, String preferenceKey, String label, String description, SwitchPreferenceEditFactory editFactory) {
		super(category, preferenceKey, label, description, editFactory);
	}
}
