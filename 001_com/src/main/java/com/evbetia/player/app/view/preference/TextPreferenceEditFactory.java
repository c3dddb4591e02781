/*
 * Builds a labelled text field editor for string preferences. The field is seeded from the stored
 * setting, an empty string when absent. Text is committed through applyChange when the field loses
 * focus or Enter is pressed, and applyValue stores it only if it is non-empty and differs from the
 * default. A listener on the preference's value puts outside changes into the field. The store
 * subclass writes to the environment preferences and echoes the result back onto the preference.
 */
package com.evbetia.player.app.view.preference;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.preference.Preference;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.platform.impl.ui.bridge.HBoxViewBridge;
import com.evbetia.player.ui.view.IView;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

public abstract class TextPreferenceEditFactory extends PreferenceEditFactory<String> {
	@Override
	public IView createEditor(final Preference<String> preference, final Labeled description, final IAppContext context) {
		final HBox editorBox = new HBox();
		editorBox.setAlignment(Pos.CENTER_LEFT);
		editorBox.setSpacing(4.0);
		editorBox.getChildren().add(new Label(preference.getLabel()));

		// Text field
		final TextField textField = new TextField();

		// Set initial value
		String value = getSettingValue(context, preference);
		preference.value().set(value);
		textField.textProperty().set(value);
		
		// Apply value
		textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			// Fires only on the transition from focused to unfocused, so gaining focus does not
			// commit the text.
			if (oldValue && !newValue) {
				if (preference.isEditable().get()) {
					applyChange(textField.getText(), context, description, preference);
				}
			}
		});
		// Enter also commits, so pressing Enter and then leaving the field applies the same text
		// twice.
		textField.setOnAction(event -> {
			if (preference.isEditable().get()) {
				applyChange(textField.getText(), context, description, preference);
			}
		});
		// Unlike the spinner and checkbox, a non-editable field stays enabled but read-only, and
		// only a disabled preference disables it.
		textField.disableProperty().bind(preference.isEnabled().not());
		textField.editableProperty().bind(preference.isEditable());
		editorBox.getChildren().add(textField);
		
		assignFieldWidth(preference, textField, editorBox);

		// Update the field when the preference is changed from outside
		preference.value().addListener((observable, oldValue, newValue) -> {
			if (!isApplyingProperty) {
				if (newValue == null) {
					// A null value is replaced with the default, which the defaults store may
					// itself return as null.
					newValue = getDefaultValue(preference, context);
				}
			    textField.setText(newValue);
			}
		});

		return new HBoxViewBridge(editorBox);
	}

	@Override
	protected void applyValue(Preference<String> preference, String value, String defaultValue, IAppContext context) {
		// Clearing the field counts as unset, as does typing the default; both remove the key, so
		// only text that differs from the default is persisted.
		if (StringUtils.isEmpty(value)) {
			value = null;
		}
		if (StringUtils.equals(value, defaultValue)) {
			value = null;
		}
		setSettingValue(context, preference, value, defaultValue);
	}

	
	public static class TextPreferenceStoreEditFactory extends TextPreferenceEditFactory {
	    @Override
	    protected void setSettingValue(IAppContext context, Preference<String> preference, String value, String defaultValue) {
			IPropertyStore prefs = context.getEnvConf().getPreferences();
			String prefKey = preference.getPreferenceKey();
			if (value != null) {
				prefs.putString(prefKey, value);
				// Puts then reads the stored text back into the preference; the editor's listener
				// skips it because applyChange is in progress.
				preference.value().set(prefs.getString(prefKey, value));
			} else {
				prefs.remove(prefKey);
				// After removal the preference shows the default rather than null.
				preference.value().set(defaultValue);
			}
	    }
	    
	    @Override
	    protected String getSettingValue(IAppContext context, Preference<String> preference) {
			// Absent keys read as an empty string.
			return context.getEnvConf().getString(preference.getPreferenceKey(), "");
	    }
	    
		@Override
		protected String getDefaultValue(Preference<String> preference, IAppContext context) {
			// A default set on the preference object takes precedence over the defaults store.
			String prefDefValue = preference.defaultValue().get();
			if (prefDefValue == null) {
				return context.getEnvConf().getDefaults().getString(preference.getPreferenceKey());
			} else {
				return prefDefValue;
			}
		}
	}

}
