/*
 * Turns a Boolean preference into a push button whose click calls the subclass's onAction with the
 * preference, the app context and a PreferenceStatus built from the preference and its description
 * label. The button is disabled while the preference is not enabled. Such a preference keeps no
 * value, so the value hooks store nothing and both value reads return null.
 */
package com.evbetia.player.app.view.preference;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.preference.ActionPreference;
import com.evbetia.player.app.conf.preference.IPreferenceEditFactory;
import com.evbetia.player.app.conf.preference.Preference;
import com.evbetia.player.app.conf.preference.PreferenceStatus;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IView;

import javafx.scene.control.Button;
import javafx.scene.control.Labeled;

public abstract class ActionPreferenceEditFactory extends PreferenceEditFactory<Boolean> implements ActionPreference.OnPreferenceAction {

	@Override
	public abstract void onAction(Preference<Boolean> preference, IAppContext appContext, IPreferenceEditFactory.IPreferenceStatus status);


	@Override
	protected IView createEditor(Preference<Boolean> preference, Labeled description, IAppContext appContext) {
		Button button = new Button(preference.getLabel());
		
		button.setOnAction(e->{
			// A new PreferenceStatus is made on every click, so separate actions never share one
			// status object.
			ActionPreferenceEditFactory.this.onAction(preference, appContext, new PreferenceStatus(preference, description));
		});
		button.disableProperty().bind(preference.isEnabled().not());
		return new ViewBridge(button);
	}

	@Override
	protected Boolean getDefaultValue(Preference<Boolean> preference, IAppContext appContext) {
		return null;
	}

	@Override
	protected void applyValue(Preference<Boolean> preference, Boolean value, Boolean defaultValue,
			IAppContext appContext) {
	}

	@Override
	protected void setSettingValue(IAppContext appContext, Preference<Boolean> preference, Boolean value,
			Boolean defaultValue) {
	}

	@Override
	protected Boolean getSettingValue(IAppContext appContext, Preference<Boolean> preference) {
		return null;
	}
}
