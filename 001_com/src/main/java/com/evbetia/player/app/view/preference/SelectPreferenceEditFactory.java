/*
 * Builds a labelled combo box editor for string preferences whose choices come from a key-to-label
 * map. The box shows labels while the setting stores keys, so a reverse label-to-key map turns
 * each selection back into a key. The stored key is read once, set on the preference, and shown as
 * its label. Selections go through applyChange into applyValue, which stores only non-empty values
 * that differ from the default. A listener on the preference's value updates the shown label for
 * outside changes. The store subclass saves to the environment preferences and echoes the saved or
 * default value back onto the preference.
 */
package com.evbetia.player.app.view.preference;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.preference.Preference;
import com.evbetia.player.app.conf.preference.SelectPreference;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.platform.impl.ui.bridge.HBoxViewBridge;
import com.evbetia.player.ui.view.IView;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

public abstract class SelectPreferenceEditFactory extends PreferenceEditFactory<String> {
	@Override
	public IView createEditor(final Preference<String> preference, final Labeled description, final IAppContext context) {
		final HBox editorBox = new HBox();
		editorBox.setAlignment(Pos.CENTER_LEFT);
		editorBox.setSpacing(4.0);
		editorBox.getChildren().add(new Label(preference.getLabel()));

		// ComboBox field
		final SelectPreference selectPreference = (SelectPreference) preference;

		Map<String, String> selectOptions = selectPreference.getSelectOptions();
		ObservableList<String> options = FXCollections.observableArrayList(selectOptions.values());
		
		// If two keys share a label, the entry seen later in iteration wins.
		final Map<String, String> selectOptionsByLabel = new HashMap<String, String>(selectOptions.size());
		for (Map.Entry<String, String> selectOption : selectOptions.entrySet()) {
		    selectOptionsByLabel.put(selectOption.getValue(), selectOption.getKey());
		}
		final ComboBox<String> comboField = new ComboBox<String>(options);

		// Set initial value
		String value = getSettingValue(context, preference);
		preference.value().set(value);
		comboField.disableProperty().bind(preference.isEnabled().not());
		comboField.disableProperty().bind(preference.isEditable().not());
		comboField.editableProperty().bind(selectPreference.isTextEditable());
		editorBox.getChildren().add(comboField);

		assignFieldWidth(preference, comboField, editorBox);

		// set initial value
		String label = selectOptions.get(value);
		comboField.setValue(label);

		// Apply value
		comboField.valueProperty().addListener((ChangeListener<String>) (ChangeListener<String>) (observable, oldVal, newVal) -> {
			if (preference.isEditable().get()) {
				// A label typed into an editable box that matches no option maps to null, which
				// applyValue turns into a removal of the key.
				String itemValue = selectOptionsByLabel.get(newVal);
				applyChange(itemValue, context, description, preference);
			}
		});
		
		// Update the field when the preference is changed from outside
		preference.value().addListener((observable, oldValue, newValue) -> {
			if (!isApplyingProperty) {
				if (newValue == null) {
					newValue = getDefaultValue(preference, context);
				}
			    // A null value is first swapped for the default key and then translated to its
			    // label.
			    comboField.setValue(selectOptions.get(newValue));
			}
		});

		return new HBoxViewBridge(editorBox);
	}

	@Override
	protected void applyValue(Preference<String> preference, String value, String defaultValue, IAppContext context) {
		// An empty selection counts as unset, and so does one equal to the default; both end in
		// removal. Example: with a default of "auto", choosing "auto" removes the key.
		if (StringUtils.isEmpty(value)) {
			value = null;
		}
		if (StringUtils.equals(value, defaultValue)) {
			value = null;
		}
		setSettingValue(context, preference, value, defaultValue);
	}

	
	public static class SelectPreferenceStoreEditFactory extends SelectPreferenceEditFactory {
	    @Override
	    protected void setSettingValue(IAppContext context, Preference<String> preference, String value, String defaultValue) {
			IPropertyStore prefs = context.getEnvConf().getPreferences();
			String prefKey = preference.getPreferenceKey();
			if (value != null) {
				prefs.putString(prefKey, value);
				// Reads the value back from the store into the preference. This happens inside
				// applyChange, so the editor's own listener ignores it.
				preference.value().set(prefs.getString(prefKey, value));
			} else {
				prefs.remove(prefKey);
				// After removing the key, the preference shows the default so that listeners see
				// the effective value.
				preference.value().set(defaultValue);
			}
	    }
	    
	    @Override
	    protected String getSettingValue(IAppContext context, Preference<String> preference) {
			return context.getEnvConf().getString(preference.getPreferenceKey(), "");
	    }
	    
		@Override
		protected String getDefaultValue(Preference<String> preference, IAppContext context) {
			String prefDefValue = preference.defaultValue().get();
			if (prefDefValue == null) {
				// Used only when the preference object carries no default of its own.
				return context.getEnvConf().getDefaults().getString(preference.getPreferenceKey());
			} else {
				return prefDefValue;
			}
		}
	}
	
}
