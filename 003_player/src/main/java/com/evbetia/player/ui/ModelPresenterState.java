/*
 * Tracks whether one presenter has been prepared or suspended and delivers a one-shot listener
 * callback for each event. A listener set after its event has happened is called at once. One set
 * before is held until onPrepared or onSuspended fires and is then cleared, so it runs once.
 * setPrepared and setSuspended change the flags without notifying anyone.
 */
package com.evbetia.player.ui;

import com.evbetia.player.ui.transition.ITransitionable;

public class ModelPresenterState {
    IModelPresenter<?> presenter;
    boolean isPrepared;
    boolean isSuspended;

    ITransitionable.OnPrepareListener onPrepareListener;
    ITransitionable.OnSuspendListener onSuspendListener;

    public ModelPresenterState(final IModelPresenter<?> presenter) {
        this.presenter = presenter;
    }

    /**
     * Passing null clears any pending listener, because the else branch stores it.
     */
    public void setOnPreparedListener(ITransitionable.OnPrepareListener preparedListener) {
        if (isPrepared && preparedListener != null) {
            preparedListener.onPrepared(presenter);
            onPrepareListener = null;
        } else {
            onPrepareListener = preparedListener;
        }
    }

    public void setOnSuspendedListener(final ITransitionable.OnSuspendListener suspendedListener) {
        if (isSuspended && suspendedListener != null) {
            suspendedListener.onSuspended(presenter);
            onSuspendListener = null;
        } else {
            onSuspendListener = suspendedListener;
        }
    }

    public void onPrepared() {
        // The flag is set before the callback, so a listener that queries isPrepared sees true.
        isPrepared = true;

        if (onPrepareListener != null) {
            onPrepareListener.onPrepared(presenter);
            onPrepareListener = null;
        }
    }

    public void onSuspended() {
        isSuspended = true;

        if (onSuspendListener != null) {
            onSuspendListener.onSuspended(presenter);
            onSuspendListener = null;
        }
    }

    /**
     * Resetting to false makes a later listener wait for the next onPrepared instead of running at
     * once.
     */
    public void setPrepared(final boolean prepared) {
        isPrepared = prepared;
    }

    public void setSuspended(final boolean suspended) {
        isSuspended = suspended;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public boolean isSuspended() {
        return isSuspended;
    }
}
