/*
 * Edits a set-of-strings preference with a CheckComboBox whose items are the option labels of a
 * MultiSelectPreference. The options map stored values to labels, and a reverse map turns checked
 * labels back into values. createEditor loads the stored set, or the default when none is stored,
 * and puts it in the preference value. It then checks the matching labels and sends every later
 * change of the checked items through applyChange. MultiSelectPreferenceStoreEditFactory keeps the
 * set in the environment configuration's property store.
 */
package com.evbetia.player.app.view.preference;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.preference.MultiSelectPreference;
import com.evbetia.player.app.conf.preference.Preference;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.platform.impl.ui.bridge.HBoxViewBridge;
import com.evbetia.player.ui.view.IView;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.layout.HBox;

import org.controlsfx.control.CheckComboBox;

public abstract class MultiSelectPreferenceEditFactory extends PreferenceEditFactory<Set<String>> {

	@Override
	public IView createEditor(Preference<Set<String>> preference, Labeled description, IAppContext appContext) {
		
		HBox editorBox = new HBox();
		editorBox.setAlignment(Pos.CENTER_LEFT);
		editorBox.setSpacing(4);
	
		editorBox.getChildren().add(new Label(preference.getLabel()));

		// The preference must be a MultiSelectPreference, otherwise this cast throws
		// ClassCastException.
		MultiSelectPreference selectPreference = (MultiSelectPreference)preference;
		
		// Setup UI 

		final Map<String, String> selectOptions = selectPreference.getSelectOptions();
		final ObservableList<String> options = FXCollections.observableArrayList(selectOptions.values());
		// Keys and values are swapped; if two options share a label, the later entry in iteration
		// order wins, so checking that label yields only that value.
		final Map<String, String> selectOptionsByLabel = new HashMap<>(selectOptions.size());
		for(Map.Entry<String, String> selectOption : selectOptions.entrySet()) {
			selectOptionsByLabel.put(selectOption.getValue(), selectOption.getKey());
		}

		final CheckComboBox<String> comboField = new CheckComboBox<>(options);
		
		Set<String> values = getSettingValue(appContext, preference);
		if (values == null) {
			values = getDefaultValue(selectPreference, appContext);
		}
		preference.value().set(values);

		comboField.disableProperty().bind(preference.isEnabled().and(preference.isEditable()).not());

		editorBox.getChildren().add(comboField);
		assignFieldWidth(preference, comboField, editorBox);
		
		// Init selection 

		for(String value : values) {
			// These checks happen before the listener below is attached, so loading the stored set
			// does not itself call applyChange.
			String label = selectOptions.get(value);
			comboField.getCheckModel().check(label);
		}
		
		// Bind selection to result property

		comboField.getCheckModel().getCheckedItems().addListener((ListChangeListener.Change<? extends String> c) -> {
			final ObservableList<String> checkedLabels = comboField.getCheckModel().getCheckedItems();
			// Follows the order of the checked items and drops duplicates; labels with no known
			// value are skipped.
			final LinkedHashSet<String> checkedValues = new LinkedHashSet<>();
			for(String checkedLabel : checkedLabels) {
				final String checkedValue = selectOptionsByLabel.get(checkedLabel);
				if (checkedValue != null) {
					checkedValues.add(checkedValue);
				}
			}
			
			applyChange(checkedValues, appContext, description, preference);   			
		});
		
		// Create bridge
		
		return new HBoxViewBridge(editorBox);
	}
	
	protected void applyValue(Preference<Set<String>> preference, Set<String> value,
			Set<String> defaultValue, IAppContext appContext) {

		// Set.equals ignores order, so checking exactly the default values in any order clears the
		// stored key; a null value also reaches the store as null and clears it.
		if (value != null && value.equals(defaultValue)) value = null;
			
		setSettingValue(appContext, preference, value, defaultValue);
	}

	public static class MultiSelectPreferenceStoreEditFactory extends MultiSelectPreferenceEditFactory {
		
		protected Set<String> getDefaultValue(Preference<Set<String>> preference, IAppContext appContext) {
			Set<String> prefDefValue = preference.defaultValue().get();
			if (prefDefValue == null) {
				// Without a preference default, the environment defaults are read, falling back to
				// an empty set.
				return appContext.getEnvConf().getDefaults().getStringSet(preference.getPreferenceKey(), Collections.emptySet());
			} else {
				return prefDefValue;
			}
		}

		protected void setSettingValue(IAppContext appContext, Preference<Set<String>> preference, Set<String> value, Set<String> defaultValue) {
			IPropertyStore preferences = appContext.getEnvConf().getPreferences();
			String prefKey = preference.getPreferenceKey();
			if (value != null) {
				preferences.putStringSet(prefKey, value);
			    preference.value().set(preferences.getStringSet(prefKey, value));					
			} else {
				preferences.remove(prefKey);
				preference.value().set(defaultValue);
			}
		}

		protected Set<String> getSettingValue(IAppContext appContext, Preference<Set<String>> preference) {
			// Returns null when the key is not stored, which makes createEditor fall back to
			// getDefaultValue.
			return appContext.getEnvConf().getPreferences().getStringSet(preference.getPreferenceKey(), null);
		}	
	}
}
