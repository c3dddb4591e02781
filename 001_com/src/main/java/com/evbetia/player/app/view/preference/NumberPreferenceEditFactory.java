/*
 * Builds a labelled spinner editor for float preferences and keeps it in step with the preference
 * and its stored setting. createEditor picks the starting value from the stored setting, then the
 * default, then the constructor's default, and publishes it on the preference. Spinner edits go
 * through applyChange into applyValue, which drops a value equal to the default so the key is
 * removed rather than stored. A listener on the preference's value copies outside changes back
 * into the spinner, but skips them while isApplyingProperty is set. The nested store subclass
 * reads and writes the environment preferences and clamps read values to the range.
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

/**
 * Range, step and fallback default for the spinner, shared with the nested store subclass for
 * clamping and default lookup.
 */
public abstract class NumberPreferenceEditFactory extends PreferenceEditFactory<Float> {
    float min;
	float max;
	float step;
	float defaultValue;

	public NumberPreferenceEditFactory(float min, float max, float step) {
		// Passes Float.MAX_VALUE as the default, which getDefaultValue in the store subclass
		// replaces with min.
		this(min, max, step, Float.MAX_VALUE);
	}
	
	public NumberPreferenceEditFactory(float min, float max, float step, float defaultValue) {
		this.min = min;
		this.max = max;
		this.step = step;
		this.defaultValue = defaultValue;
	}

	@Override
	public IView createEditor(final Preference<Float> preference, Labeled description, final IAppContext context) {
		final HBox editorBox = new HBox();
		editorBox.setAlignment(Pos.CENTER_LEFT);
		editorBox.setSpacing(4.0);

		// Each fallback runs only when the step before it gave null, so a stored setting always
		// wins over any default.
		Float value = getSettingValue(context, preference);
		if (value == null) value = getDefaultValue(preference, context);
		if (value == null) value = defaultValue;
		preference.value().set(value);

		// Builds a double-valued spinner factory from the range, so outside updates must set a
		// double on that factory.
		final Spinner<Number> spinner = new Spinner<Number>(min, max, value, step);
		spinner.setMaxWidth(60);
		spinner.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Changes are forwarded only while the preference is editable; the spinner still
				// moves, but nothing is stored.
				if (preference.isEditable().get()) {
					applyChange(newValue.floatValue(), context, description, preference);
				}
			}
		});
		// Disabled unless the preference is both enabled and editable.
		spinner.disableProperty().bind(preference.isEnabled().and(preference.isEditable()).not());
		spinner.editableProperty().bind(preference.isEditable());
		editorBox.getChildren().add(new Label(preference.getLabel()));
		editorBox.getChildren().add(spinner);
		
		preference.value().addListener((observable, oldValue, newValue) -> {
			// The flag is true only inside applyChange, so values written back during a user edit
			// do not reset the spinner.
			if (!isApplyingProperty) {
				if (newValue == null) {
					newValue = getDefaultValue(preference, context);
				}
			    spinner.valueFactoryProperty().get().setValue(newValue.doubleValue());
			}
		});

		return new HBoxViewBridge(editorBox);
	}

	@Override
	protected void applyValue(Preference<Float> preference, Float value, Float defaultValue, IAppContext context) {
		if (value == null) value = defaultValue;
		// Example: with a default of 1.0, choosing 1.0 removes the key, while 1.5 is passed on and
		// stored.
		if (value.equals(defaultValue)) {
			System.out.println("======== "+value+" equals default "+defaultValue+", remove");
			value = null;
		} else {
			System.out.println("======== "+value+" NOT equals default "+defaultValue+", set");
		}
		setSettingValue(context, preference, value, defaultValue);
	}
	
    public static class NumberPreferenceStoreEditFactory extends NumberPreferenceEditFactory {
        public NumberPreferenceStoreEditFactory(float min, float max, float step) {
			super(min, max, step);
        }
        
		public NumberPreferenceStoreEditFactory(float min, float max, float step, float defaultValue) {
			super(min, max, step, defaultValue);
		}
        
        @Override
        protected void setSettingValue(IAppContext context, Preference<Float> preference, Float value, Float defaultValue) {
			// Writes only the preference store, putting a non-null value and removing the key on
			// null.
			IPropertyStore prefs = context.getEnvConf().getPreferences();
			String prefKey = preference.getPreferenceKey();
			if (value != null) {
				prefs.putFloat(prefKey, value);
			} else {
				prefs.remove(prefKey);
			}
        }
        
        @Override
        protected Float getSettingValue(IAppContext context, Preference<Float> preference) {
        	Float defaultVal = getDefaultValue(preference, context);
            // The key's default is passed as the fallback, then the result is clamped. Example:
            // with range 0 to 10, a stored 12 becomes 10 and a stored -3 becomes 0.
            Float value = context.getEnvConf().getFloat(preference.getPreferenceKey(), defaultVal);
            if (value < min) value = min;
			if (value > max) value = max;
			return value;
        }
        

    	@Override
    	protected Float getDefaultValue(Preference<Float> preference, IAppContext context) {
    		// A default set on the preference object takes precedence over the defaults store.
    		Float prefDefValue = preference.defaultValue().get();
    		if (prefDefValue == null) {
        		Float value = context.getEnvConf().getDefaults().getFloat(preference.getPreferenceKey(), defaultValue);
        		// Float.MAX_VALUE means no default was given
        		if (value == Float.MAX_VALUE) value = min;
        		return value;
    		} else {
    			return prefDefValue;
    		}
    	}
    }
}
