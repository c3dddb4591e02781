package com.evbetia.player.model.update;

import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

/**
 * Connects a model to a shared update handler and forwards calls to the original handler.
 * Local error and info texts take precedence over those of the shared handler; the update
 * itself is left to the shared handler.
 *
 */
public class SharedUpdateHandlerDelegate<Model extends ModelElement<?>>
        extends NotifyUpdateHandler<Model>
{
    IUpdateHandler<Model> updateHandler;
    String sharedId, infoText = null, errorText = null;

    public SharedUpdateHandlerDelegate(String sharedId, Model model, IUpdateHandler<Model> updateHandler, String name) {
        // Update support is off, so this delegate never schedules an update of its own.
        super(model, name, false);
        this.updateHandler = updateHandler;
        this.sharedId = sharedId;
    }

    @Override
    public boolean isLoadComplete() {
        // Load state, retries and progress all come from the shared handler.
        return updateHandler.isLoadComplete();
    }

    @Override
    public boolean isCompletelyLoaded() {
        return updateHandler.isCompletelyLoaded();
    }

    @Override
    public boolean retryFailedDownloads() {
        return updateHandler.retryFailedDownloads();
    }

    @Override
    public void resetFailedDownloads() {
        updateHandler.resetFailedDownloads();
    }

    @Override
    public boolean hasError() {
        // A local text overrides the shared one. Setting it back to null falls back to the shared
        // handler's text.
        return (errorText != null) || updateHandler.hasError();
    }

    @Override
    public String getErrorText() {
        return (errorText != null) ? errorText : updateHandler.getErrorText();
    }

    @Override
    public void setErrorText(String text) {
        this.errorText = text;
    }

    @Override
    public boolean hasInfo() {
        return (infoText != null) || updateHandler.hasInfo();
    }

    @Override
    public String getInfoText() {
        return (infoText != null) ? infoText : updateHandler.getInfoText();
    }

    @Override
    public void setInfoText(String message) {
        this.infoText = message;
    }

    @Override
    public int getLoadProgress() {
        return updateHandler.getLoadProgress();
    }

    @Override
    public boolean isUpdateActive() {
        // the shared handler performs the update
        return false;
    }

    @Override
    public void addModelListener(IModelListener<Model> listener) {
        // The listener is registered on both handlers, so it receives events from the shared
        // handler and from this delegate. Removal mirrors this.
        updateHandler.addModelListener(listener);
        super.addModelListener(listener);
    }

    @Override
    public void removeModelListener(IModelListener<Model> listener) {
        updateHandler.removeModelListener(listener);
        super.removeModelListener(listener);
    }

    @Override
    public int getUpdateInterval() {
        return 0;
    }

    @Override
    public void setUpdateInterval(int updateInterval) {
        // ignore, original shared handler controls the timing
    }

    @Override
    public void activateUpdate() {
        // ignore, shared object is responsible
    }

    @Override
    public void deactivateUpdate() {
        // ignore, shared object is responsible
    }

    @Override
    public void runUpdate() {
        // ignore, shared object is responsible
    }

    public String getSharedId() {
        return sharedId;
    }

}
