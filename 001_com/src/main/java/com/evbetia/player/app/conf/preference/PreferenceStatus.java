/*
 * Shows an editor's feedback in one Labeled control: each state replaces the whole style class
 * list with a single class and sets the text, and restoreDefault strips styling and shows the
 * preference's description again.
 */
package com.evbetia.player.app.conf.preference;

import javafx.scene.control.Labeled;

public class PreferenceStatus implements IPreferenceEditFactory.IPreferenceStatus {

	Labeled statusField;
	Preference<?> preference;

	public PreferenceStatus(Preference<?> pref,  Labeled statusField) {
		this.statusField = statusField;
		preference = pref;
	}

	public void setAction(String action) {
		// Clearing first keeps only one state style on the label at a time.
		statusField.getStyleClass().clear();
		statusField.getStyleClass().add("validationStatus");
		statusField.setText(action);
	}

	public void setStatus(String status) {
		statusField.getStyleClass().clear();
		statusField.getStyleClass().add("validationAction");
		statusField.setText(status);
	}

	public void setError(String error) {
		statusField.getStyleClass().clear();
		statusField.getStyleClass().add("validationError");
		statusField.setText(error);
	}

	/**
	 * Leaves no style class at all, unlike the other three states.
	 */
	public void restoreDefault() {
		statusField.getStyleClass().clear();
		statusField.setText(preference.getDescription());
	}
}
