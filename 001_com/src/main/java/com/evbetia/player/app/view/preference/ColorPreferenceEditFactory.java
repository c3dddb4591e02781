/*
 * Edits a colour preference held as a packed ARGB int, using a ColorPicker next to a label.
 * createEditor reads the stored colour, copies it into the preference value and shows it. Picker
 * actions go through applyChange while the preference is editable, and outside changes to the
 * value flow back into the picker. ColorPreferenceStoreEditFactory reads and writes the
 * environment configuration, forcing the alpha byte to opaque.
 */
package com.evbetia.player.app.view.preference;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.preference.Preference;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.platform.impl.ui.bridge.HBoxViewBridge;
import com.evbetia.player.platform.impl.ui.view.graphics.JfxColorConverter;
import com.evbetia.player.ui.view.IView;

import javafx.geometry.Pos;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.layout.HBox;

public abstract class ColorPreferenceEditFactory extends PreferenceEditFactory<Integer> {

	@Override
	public IView createEditor(Preference<Integer> preference, Labeled description, IAppContext appContext) {
		HBox editorBox = new HBox();
		editorBox.setAlignment(Pos.CENTER_LEFT);
		editorBox.setSpacing(4);
		
		Integer argb = getSettingValue(appContext, preference);
		preference.value().set(argb);
		
		
		final ColorPicker colorPicker = new ColorPicker();
		colorPicker.valueProperty().set(JfxColorConverter.getColor(argb));
		colorPicker.setOnAction((event) -> {
			if (preference.isEditable().get()) {
				applyChange(JfxColorConverter.argb(colorPicker.getValue()), appContext, description, preference);				
			}
		});
		colorPicker.disableProperty().bind(preference.isEnabled().and(preference.isEditable()).not());
		
		editorBox.getChildren().add(new Label(preference.getLabel()));
		editorBox.getChildren().add(colorPicker);
		
		// While isApplyingProperty is clear, outside changes to the preference value are mirrored
		// into the picker; a null value shows the default colour.
		preference.value().addListener((o, ov, nv) -> {
			if (!isApplyingProperty) {
				if (nv == null) {
					nv = getDefaultValue(preference, appContext);
				}
				colorPicker.setValue(JfxColorConverter.getColor(nv));
			}			
		});
		
		return new HBoxViewBridge(editorBox);
	}

	@Override
	protected void applyValue(Preference<Integer> preference, Integer value, Integer defaultValue,
			IAppContext appContext) {
		
		if (defaultValue == null) defaultValue = 0;
		if (value == null) value = defaultValue;
		
		// A value equal to the default becomes null, so the stored key is removed; with no default
		// given, 0 is used.
		if (value.equals(defaultValue)) value = null;
			
		setSettingValue(appContext, preference, value, defaultValue);
	}

	public static class ColorPreferenceStoreEditFactory extends ColorPreferenceEditFactory {
		
		protected Integer getDefaultValue(Preference<Integer> preference, IAppContext appContext) {
			Integer prefDefValue = preference.defaultValue().get();
			if (prefDefValue == null) {
				// ORing with 0xFF000000 sets the alpha byte, so a configured 0x336699 comes back
				// as opaque 0xFF336699.
				return (int) ((appContext.getEnvConf().getDefaults().getLong(preference.getPreferenceKey(), 0L) & 0xFFFFFFFF) | 0xFF000000);
			} else {
				return prefDefValue;
			}
		}
		
		protected void setSettingValue(IAppContext appContext, Preference<Integer> preference, Integer value, Integer defaultValue) {
			IPropertyStore preferences = appContext.getEnvConf().getPreferences();
			String prefKey = preference.getPreferenceKey();
			// The int is written and then read back into the preference value; a null value
			// removes the key and shows the default.
			if (value != null) {
				preferences.putInt(prefKey, value);
			    preference.value().set(preferences.getInt(prefKey, value));					
			} else {
				preferences.remove(prefKey);
				preference.value().set(defaultValue);
			}
		}

		protected Integer getSettingValue(IAppContext appContext, Preference<Integer> preference) {
			// intValue keeps the low 32 bits of the stored long and the OR makes the colour
			// opaque, so a missing key (0) gives opaque black, 0xFF000000.
			return appContext.getEnvConf().getLong(preference.getPreferenceKey(), 0L).intValue() | 0xFF000000;
		}
	}		
}
