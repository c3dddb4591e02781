/*
 * Forms the shared base for preference editors: it wraps a subclass-built editor above a small
 * description label, and it runs the validate-then-apply path that every edit goes through.
 * applyChange sets isApplyingProperty for its whole run, so subclass listeners on the preference's
 * value can ignore changes caused by their own edits. When validation fails, the description label
 * shows the error and is tagged with a style class. When it passes, the label is restored and the
 * subclass's applyValue decides what is stored, using the default from getDefaultValue. The
 * remaining abstract hooks read and write the stored setting.
 */
package com.evbetia.player.app.view.preference;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.preference.IPreferenceEditFactory;
import com.evbetia.player.app.conf.preference.Preference;
import com.evbetia.player.platform.impl.ui.bridge.VBoxViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IView;

import javafx.geometry.Pos;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public abstract class PreferenceEditFactory<T> implements IPreferenceEditFactory<T> {
    /**
     * Shared between applyChange and the listeners the subclasses attach, which check it to avoid
     * pushing a value back into the control that produced it.
     */
    protected boolean isApplyingProperty = false;
    
    @Override
    public IView createField(Preference<T> preference, IAppContext context) {
        final VBox vbox = new VBox();
        vbox.setAlignment(Pos.CENTER_LEFT);

        Label description = new Label();
        description.setFont(new Font("", 11));
        description.setText(preference.getDescription());
        
        // The cast relies on createEditor returning a ViewBridge; any other IView would throw
        // ClassCastException here.
        vbox.getChildren().add(((ViewBridge)createEditor(preference, description, context)).getView());
        vbox.getChildren().add(description);

        // Disabling the whole box also greys out the description, not only the editor.
        vbox.disableProperty().bind(preference.isEnabled().not());
        vbox.setSpacing(3.0);
        return new VBoxViewBridge(vbox);
    }
    
    /**
     * Maps the preference's width to layout. 0 lets the control grow sometimes, Double.MAX_VALUE
     * always grows, -Double.MAX_VALUE uses the computed size, and any other value such as 120
     * becomes the preferred width. Since Control is a Region, a Control argument selects this
     * overload.
     */
    protected void assignFieldWidth(Preference<T> preference, Control control, HBox editorBox) {
        double width = preference.getWidth();
        if (width == 0) {
            HBox.setHgrow(control, Priority.SOMETIMES);
        } else if (width == Double.MAX_VALUE) {
            HBox.setHgrow(control, Priority.ALWAYS); 
        } else if (width == -Double.MAX_VALUE) {
            control.setPrefWidth(Region.USE_COMPUTED_SIZE);
        } else {
            control.setPrefWidth(width);
        }
    }

    /**
     * Same width mapping as the Control overload, for any Region.
     */
    protected void assignFieldWidth(Preference<T> preference, Region control, HBox editorBox) {
        double width = preference.getWidth();
        if (width == 0) {
            HBox.setHgrow(control, Priority.SOMETIMES);
        } else if (width == Double.MAX_VALUE) {
            HBox.setHgrow(control, Priority.ALWAYS); 
        } else if (width == -Double.MAX_VALUE) {
            control.setPrefWidth(Region.USE_COMPUTED_SIZE);
        } else {
            control.setPrefWidth(width);
        }
    }


    protected void applyChange(T newValue, IAppContext context, Labeled description, Preference<T> preference) {
        // Set before validation and cleared in finally, so the flag is reset even if validating or
        // storing throws.
        isApplyingProperty = true;
        try {
        	String validationError = validate(preference, newValue);
            if (validationError == null) {
                description.getStyleClass().remove("validationError");
                description.setText(preference.getDescription());
                
                // Apply preference value
                T defaultValue = getDefaultValue(preference, context);
        		applyValue(preference, newValue, defaultValue, context);
            } else {
                // Prevents adding the style class again when validation fails repeatedly.
                if (description.getStyleClass().indexOf("validationError") < 0) {
                    description.getStyleClass().add("validationError");
                }
                description.setText(validationError);
            }
        } finally {
        	isApplyingProperty = false;
        }    
    }        

    protected String validate(Preference<T> preference, T value) {
		// A null result means valid, including when no validator is set.
		if (preference.getValidator() != null) {
			return preference.getValidator().validate(preference, value);
		}
        return null;
    }
    
    protected abstract IView createEditor(Preference<T> preference, Labeled description, final IAppContext context);
    protected abstract T getDefaultValue(Preference<T> preference, IAppContext context);
    protected abstract void applyValue(Preference<T> preference, T value, T defaultValue, IAppContext context);
    protected abstract void setSettingValue(IAppContext context, Preference<T> preference, T value, T defaultValue);
    protected abstract T getSettingValue(IAppContext context, Preference<T> preference);
}
