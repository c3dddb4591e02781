/*
 * Edits a whole-number preference with a Spinner bounded by the min, max and step passed to the
 * constructor, plus a constructor default that Long.MAX_VALUE marks as absent. createEditor takes
 * its starting value from the stored setting, then getDefaultValue, then that constructor default.
 * It copies the value into the preference and routes each spinner change through applyChange while
 * the preference is editable. LongPreferenceStoreEditFactory reads and writes the environment
 * configuration and clamps reads into range.
 */
package com.evbetia.player.app.view.preference;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.preference.Preference;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.platform.impl.ui.bridge.HBoxViewBridge;
import com.evbetia.player.ui.view.IView;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;

public abstract class LongPreferenceEditFactory extends PreferenceEditFactory<Long>{
	long min;
	long max;
	long step;
	long defaultValue;

	public LongPreferenceEditFactory(long min, long max, long step) {
		// Long.MAX_VALUE marks that no default was given; the store subclass turns it into min.
		this(min, max, step, Long.MAX_VALUE);
	}
	
	public LongPreferenceEditFactory(long min, long max, long step, long defaultValue) {
		this.min = min;
		this.max = max;
		this.step = step;
		this.defaultValue = defaultValue;
	}

	@Override
	public IView createEditor(Preference<Long> preference, Labeled description, IAppContext appContext) {
		HBox editorBox = new HBox();
		editorBox.setAlignment(Pos.CENTER_LEFT);
		editorBox.setSpacing(4);

		Long value = getSettingValue(appContext, preference);
		if (value == null) {
			value = getDefaultValue(preference, appContext);
		}
		if (value == null) {
			value = defaultValue;
		}
		
		preference.value().set(value);
	
		// No int constructor accepts long arguments, so the double constructor is chosen and the
		// spinner holds doubles, which is why values are read with longValue and written back with
		// doubleValue.
		final Spinner<Number> spinner = new Spinner<Number>(min, max, value.longValue(), step);
		spinner.setMaxWidth(60);
		spinner.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if (preference.isEditable().get()) {
					applyChange(spinner.valueProperty().get().longValue(), appContext, description, preference);				
				}
			}
		});
		spinner.disableProperty().bind(preference.isEnabled().and(preference.isEditable()).not());
		spinner.editableProperty().bind(preference.isEditable());
		
		editorBox.getChildren().add(new Label(preference.getLabel()));
		editorBox.getChildren().add(spinner);
		
		// Unless isApplyingProperty is set, outside changes to the preference value move the
		// spinner; a null value shows the default.
		preference.value().addListener((o, ov, nv) -> {
			if (!isApplyingProperty) {
				if (nv == null) {
					nv = getDefaultValue(preference, appContext);
				}
				spinner.valueFactoryProperty().get().setValue(nv.doubleValue());	
			}			
		});
		
		return new HBoxViewBridge(editorBox);	
	}

	@Override
	protected void applyValue(Preference<Long> preference, Long value, Long defaultValue,
			IAppContext appContext) {
		
		if (value == null) value = defaultValue;
		
		// A value equal to the default becomes null, so the store removes the key rather than
		// saving the default.
		if (value.equals(defaultValue)) value = null;
			
		setSettingValue(appContext, preference, value, defaultValue);
	}

	public static class LongPreferenceStoreEditFactory extends LongPreferenceEditFactory {
		public LongPreferenceStoreEditFactory(long min, long max, long step) {
			super(min, max, step);
		}
		
		public LongPreferenceStoreEditFactory(long min, long max, long step, long defaultValue) {
			super(min, max, step, defaultValue);
		}

		@Override
		protected void setSettingValue(IAppContext appContext, Preference<Long> preference, Long value, Long defaultValue) {
			IPropertyStore preferences = appContext.getEnvConf().getPreferences();
			String prefKey = preference.getPreferenceKey();
			if (value != null) {
				preferences.putLong(prefKey, value);
			    preference.value().set(preferences.getLong(prefKey, value));					
			} else {
				preferences.remove(prefKey);
				preference.value().set(defaultValue);
			}
		}

		@Override
		protected Long getSettingValue(IAppContext appContext, Preference<Long> preference) {
			Long defaultVal = getDefaultValue(preference, appContext);
			// Clamps the stored value into range: with min 0 and max 100, a stored 250 reads as
			// 100 and -5 reads as 0.
			long value = appContext.getEnvConf().getLong(preference.getPreferenceKey(), defaultVal);
			if (value < min) value = min;
			if (value > max) value = max;
			return value; 
		}

		@Override
		protected Long getDefaultValue(Preference<Long> preference, IAppContext appContext) {
			Long prefDefValue = preference.defaultValue().get();
			if (prefDefValue == null) {
				// The preference's own default wins; otherwise the environment defaults are asked,
				// with the constructor default as fallback. The Long.MAX_VALUE marker becomes min,
				// so a factory built as (1, 10, 1) with no configured default starts at 1.
				long value = appContext.getEnvConf().getDefaults().getLong(preference.getPreferenceKey(), defaultValue);
				if (value == Long.MAX_VALUE) value = min;
				return value;
			} else {
				return prefDefValue;
			}
		}
	}	
}
