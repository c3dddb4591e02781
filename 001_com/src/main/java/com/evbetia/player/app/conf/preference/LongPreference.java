/*
 * Long-valued preference whose editor factory carries the numeric bounds, so each range
 * constructor creates its own factory instead of sharing a static one.
 */
package com.evbetia.player.app.conf.preference;

import com.evbetia.player.app.view.preference.LongPreferenceEditFactory;

public class LongPreference extends Preference<Long> {

	/**
	 * Builds a fresh LongPreferenceStoreEditFactory holding this preference's min, max and step,
	 * for example 0, 100 and 5.
	 */
	public LongPreference(PreferenceCategory category, String preferenceKey, String label, String description,
						  long min, long max, long step) {
		this(category, preferenceKey, label, description,
				new LongPreferenceEditFactory.LongPreferenceStoreEditFactory(min, max, step));
	}

	/**
	 * Same as the range constructor, but also hands the default value to the new factory.
	 */
	public LongPreference(PreferenceCategory category, String preferenceKey, String label, String description,
						  long min, long max, long step, long defaultValue) {
		this(category, preferenceKey, label, description,
				new LongPreferenceEditFactory.LongPreferenceStoreEditFactory(min, max, step, defaultValue));

	}
	
	/**
	 * Takes a caller's factory directly, so any bounds come from that factory.
	 */
	public LongPreference(PreferenceCategory category, String preferenceKey, String label, String description, LongPreferenceEditFactory editFactory) {
		super(category, preferenceKey, label, description, editFactory);
	}
}
