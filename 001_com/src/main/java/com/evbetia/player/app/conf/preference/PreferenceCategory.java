package com.evbetia.player.app.conf.preference;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of preferences shown together on the settings screen. Preferences register
 * themselves here from their constructor and are kept in the order they were put, one per key.
 */
public class PreferenceCategory {
	String key;
	String label;
	String icon;
	String description;

	final Map<String, Preference<?>> preferences = new LinkedHashMap<String, Preference<?>>();

	public PreferenceCategory(String key, String label, String icon, String description) {
		this.key = key;
		this.label = label;
		this.icon = icon;
		this.description = description;
	}

	public void putPreference(Preference<?> preference) {
		preferences.put(preference.getPreferenceKey(), preference);
	}

	public Collection<Preference<?>> getPreferences() {
		return preferences.values();
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public String getIcon() {
		return icon;
	}

	public String getDescription() {
		return description;
	}
}
