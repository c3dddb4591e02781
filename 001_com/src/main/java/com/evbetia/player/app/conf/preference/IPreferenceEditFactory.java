/*
 * Contracts between a preference and its editor: a factory builds an IView for a preference, the
 * editor reports state through IPreferenceStatus, and an optional validator returns a String
 * verdict for a candidate value.
 */
package com.evbetia.player.app.conf.preference;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.ui.view.IView;

public interface IPreferenceEditFactory<T> {
    IView createField(Preference<T> pref, IAppContext applicationContext);

    interface IPreferenceStatus {
        void setError(String error);
        void setStatus(String status);
        void setAction(String action);
        void restoreDefault();
    }

    interface IPreferenceValidator<T> {
        String validate(Preference<T> pref, T value);
    }
}
