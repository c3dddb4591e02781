/*
 * Builds a checkbox editor for boolean preferences. It seeds the checkbox from the stored setting,
 * which defaults to false. Clicks go through applyChange into applyValue, which stores only values
 * that differ from the default. A listener on the preference's value mirrors outside changes onto
 * the checkbox. The store subclass writes to the environment preferences and echoes the result
 * back onto the preference.
 */
package com.evbetia.player.app.view.preference;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.preference.Preference;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.platform.impl.ui.bridge.HBoxViewBridge;
import com.evbetia.player.ui.view.IView;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.layout.HBox;

public abstract class SwitchPreferenceEditFactory extends PreferenceEditFactory<Boolean> {
	@Override
	public IView createEditor(final Preference<Boolean> preference, final Labeled description, final IAppContext context) {
		final HBox editorBox = new HBox();
		editorBox.setAlignment(Pos.CENTER_LEFT);
		editorBox.setSpacing(4.0);

		Boolean value = getSettingValue(context, preference);
		preference.value().set(value);
		final CheckBox checkBox = new CheckBox();
		checkBox.selectedProperty().set(value);
		// The action handler runs on user clicks; setSelected in the listener below does not fire
		// an action, so outside updates cause no store writes.
		checkBox.setOnAction(event -> {
			if (preference.isEditable().get()) {
				applyChange(checkBox.isSelected(), context, description, preference);
			}
		});
		// Disabled unless the preference is both enabled and editable.
		checkBox.disableProperty().bind(preference.isEnabled().and(preference.isEditable()).not());
		editorBox.getChildren().add(checkBox);
		editorBox.getChildren().add(new Label(preference.getLabel()));
		
		preference.value().addListener((observable, oldValue, newValue) -> {
			if (!isApplyingProperty) {
				if (newValue == null) {
					newValue = getDefaultValue(preference, context);
				}
			    checkBox.setSelected(newValue);
			}
		});

		return new HBoxViewBridge(editorBox);
	}

	@Override
	protected void applyValue(Preference<Boolean> preference, Boolean value, Boolean defaultValue, IAppContext context) {
		// A missing default is treated as false. Example: with the default false, checking stores
		// true and unchecking removes the key.
		if (defaultValue == null) defaultValue = Boolean.FALSE;
		if (value == null) value = defaultValue;
		if (value.equals(defaultValue)) {
			value = null;
		}
		setSettingValue(context, preference, value, defaultValue);
	}
	
	public static class SwitchPreferenceStoreEditFactory extends SwitchPreferenceEditFactory {
	    @Override
	    protected void setSettingValue(IAppContext context, Preference<Boolean> preference, Boolean value, Boolean defaultValue) {
			IPropertyStore prefs = context.getEnvConf().getPreferences();
			String prefKey = preference.getPreferenceKey();
			if (value != null) {
				prefs.putBoolean(prefKey, value);
				// The read-back value reaches the preference while isApplyingProperty is set, so
				// the checkbox is not reset by its own edit.
				preference.value().set(prefs.getBoolean(prefKey, value));
			} else {
				prefs.remove(prefKey);
				preference.value().set(defaultValue);
			}
	    }
	    
	    @Override
	    protected Boolean getSettingValue(IAppContext context, Preference<Boolean> preference) {
			// Absent keys read as false.
			return context.getEnvConf().getBool(preference.getPreferenceKey(), false);
	    }

		@Override
		protected Boolean getDefaultValue(Preference<Boolean> preference, IAppContext context) {
			Boolean prefDefValue = preference.defaultValue().get();
			if (prefDefValue == null) {
				// The defaults store is asked only when the preference object has no default, and
				// it falls back to false.
				return context.getEnvConf().getDefaults().getBoolean(preference.getPreferenceKey(), false);
			} else {
				return prefDefValue;
			}
		}

	}
}
