/*
 * String preference edited as free text; the four-argument constructor reuses one static
 * TextPreferenceStoreEditFactory for all instances, and the other accepts a custom factory.
 */
package com.evbetia.player.app.conf.preference;

import com.evbetia.player.app.view.preference.TextPreferenceEditFactory;

public class TextPreference extends Preference<String> {
	final static TextPreferenceEditFactory
		TEXT_PREFERENCE_EDIT_FACTORY = new TextPreferenceEditFactory.TextPreferenceStoreEditFactory();

	public TextPreference(PreferenceCategory category, String preferenceKey, String label, String description) {
		super(category, preferenceKey, label, description, TEXT_PREFERENCE_EDIT_FACTORY);
	}
	
	/**
	 * Use this when the text editor needs its own factory.
	 */
	public TextPreference(PreferenceCategory category, String preferenceKey, String label, String description, TextPreferenceEditFactory editFactory) {
		super(category, preferenceKey, label, description, editFactory);
	}
}
