/*
 * Float-valued preference whose editor factory carries min, max, step and optionally a default,
 * built fresh per instance by the range constructors.
 */
package com.evbetia.player.app.conf.preference;

import com.evbetia.player.app.view.preference.NumberPreferenceEditFactory;

public class NumberPreference extends Preference<Float> {

    public NumberPreference(PreferenceCategory category, String preferenceKey, String label, String description,
    		float min, float max, float step) {
        // For example min 0, max 1 and step 0.1 go into a new NumberPreferenceStoreEditFactory
        // owned only by this preference.
        this(category, preferenceKey, label, description,
                new NumberPreferenceEditFactory.NumberPreferenceStoreEditFactory(min, max, step));
    }

    public NumberPreference(PreferenceCategory category, String preferenceKey, String label, String description,
    		float min, float max, float step, float defaultValue) {
        // Also passes the default value to the new factory.
        this(category, preferenceKey, label, description,
                new NumberPreferenceEditFactory.NumberPreferenceStoreEditFactory(min, max, step, defaultValue));

    }
    
    public NumberPreference(PreferenceCategory category, String preferenceKey, String label, String description, NumberPreferenceEditFactory editFactory) {
        super(category, preferenceKey, label, description, editFactory);
    }
}
