/*
 * Integer-valued preference; the four-argument constructor shares one static
 * ColorPreferenceStoreEditFactory across every instance it builds, while the other takes a
 * caller's factory.
 */
package com.evbetia.player.app.conf.preference;

import com.evbetia.player.app.view.preference.ColorPreferenceEditFactory;

public class ColorPreference extends Preference<Integer> {
	/**
	 * createField receives the preference as an argument, which lets this single factory instance
	 * serve every default-built colour preference.
	 */
	final static ColorPreferenceEditFactory.ColorPreferenceStoreEditFactory
		COLOR_PREFERENCE_EDIT_FACTORY = new ColorPreferenceEditFactory.ColorPreferenceStoreEditFactory();

	public ColorPreference(PreferenceCategory category, String preferenceKey, String label, String description) {
		super(category, preferenceKey, label, description, COLOR_PREFERENCE_EDIT_FACTORY);
	}

	public ColorPreference(PreferenceCategory category, String preferenceKey, String label, String description, ColorPreferenceEditFactory editFactory) {
		super(category, preferenceKey, label, description, editFactory);
	}
}
