/*
 * Preference whose value is a set of strings chosen from an option map; by default all instances
 * share one static store factory, the options can be swapped later, and a separate flag, off by
 * default, tracks whether free text is editable.
 */
package com.evbetia.player.app.conf.preference;

import com.evbetia.player.app.view.preference.MultiSelectPreferenceEditFactory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.SimpleBooleanProperty;

public class MultiSelectPreference extends Preference<Set<String>> {
	final static MultiSelectPreferenceEditFactory
			SELECT_PREFERENCE_EDIT_FACTORY = new MultiSelectPreferenceEditFactory.MultiSelectPreferenceStoreEditFactory();
	/**
	 * Kept by reference as passed, not copied, so later changes to the caller's map show through
	 * here.
	 */
	Map<String,String>  selectOptions;

	public  MultiSelectPreference(PreferenceCategory category, String preferenceKey, String label, String description, Map<String,String> options) {
		this(category, preferenceKey, label, description, options, SELECT_PREFERENCE_EDIT_FACTORY);
	}

	public  MultiSelectPreference(PreferenceCategory category, String preferenceKey, String label, String description,
	                              Map<String,String> options, MultiSelectPreferenceEditFactory editFactory) {
		super(category, preferenceKey, label, description, editFactory);
		selectOptions = options;
	}
	
	/**
	 * Never returns null: an unset map yields Collections.emptyMap(), which is immutable, so
	 * callers cannot add options through it.
	 */
	public Map<String,String> getSelectOptions() {
		if (selectOptions != null) {
			return selectOptions;
		}
		return Collections.emptyMap();
	}
	
	/**
	 * Returns this so option setup can be chained after construction.
	 */
	public MultiSelectPreference setSelectOptions(Map<String,String> options) {
		selectOptions = options;
		return this;
	}
	
	private final SimpleBooleanProperty isTextEditable = new SimpleBooleanProperty(false);
	
	public SimpleBooleanProperty isTextEditable() {
		return isTextEditable;
	}
}
