/*
 * Builds a Boolean-typed preference whose editor comes from an ActionPreferenceEditFactory,
 * turning a caller's callback into that factory's onAction so the editor can run it with the
 * preference, the app context and a status sink.
 */
package com.evbetia.player.app.conf.preference;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.view.preference.ActionPreferenceEditFactory;

public class ActionPreference extends Preference<Boolean> {

	public interface OnPreferenceAction {
		void onAction(Preference<Boolean> preference, IAppContext context, IPreferenceEditFactory.IPreferenceStatus status);
	}

	public ActionPreference(PreferenceCategory category, String preferenceKey, String label, String description, OnPreferenceAction action) {
		// The anonymous subclass forwards each call to the captured action; the constructor never
		// dereferences it, so a null action fails only when the editor invokes it.
		super(category, preferenceKey, label, description,  new ActionPreferenceEditFactory() {
			@Override
			public void onAction(Preference<Boolean> preference, IAppContext context, IPreferenceEditFactory.IPreferenceStatus status) {
				action.onAction(preference, context, status);
			}
		} );
	}

	public ActionPreference(String preferenceKey, String label, String description, OnPreferenceAction action) {
		// A null category means the preference is not added to any category.
		this(null, preferenceKey, label, description, action);
	}
}
