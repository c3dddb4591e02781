/*
 * Single-choice String preference over an option map; instances share one static store factory
 * unless a caller supplies another, options are stored by reference and can be replaced, and a
 * separate flag, off by default, tracks whether free text is editable.
 */
package com.evbetia.player.app.conf.preference;

import com.evbetia.player.app.view.preference.SelectPreferenceEditFactory;

import java.util.Collections;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;

public class SelectPreference extends Preference<String> {
	final static SelectPreferenceEditFactory
			SELECT_PREFERENCE_EDIT_FACTORY = new SelectPreferenceEditFactory.SelectPreferenceStoreEditFactory();
	Map<String,String>  selectOptions;

	/**
	 * Uses the shared factory, so selection editors differ only in the preference passed to
	 * createField.
	 */
	public SelectPreference(PreferenceCategory category, String preferenceKey, String label, String description, Map<String,String> options) {
		this(category, preferenceKey, label, description, options, SELECT_PREFERENCE_EDIT_FACTORY);
	}

	public SelectPreference(PreferenceCategory category, String preferenceKey, String label, String description,
	                        Map<String,String> options, SelectPreferenceEditFactory editFactory) {
		super(category, preferenceKey, label, description, editFactory);
		selectOptions = options;
	}
	
	/**
	 * Never null: with no map set it returns an immutable empty map.
	 */
	public Map<String,String> getSelectOptions() {
		if (selectOptions != null) {
			return selectOptions;
		}
		return Collections.emptyMap();
	}
	
	/**
	 * Replaces the map reference and returns this for chaining.
	 */
	public SelectPreference setSelectOptions(Map<String,String> options) {
		selectOptions = options;
		return this;
	}
	
	private final SimpleBooleanProperty isTextEditable = new SimpleBooleanProperty(false);
	
	public SimpleBooleanProperty isTextEditable() {
		return isTextEditable;
	}
}
