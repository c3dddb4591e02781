/*
 * Update handler that counts as loaded from construction and loads nothing itself. Unless it is
 * built with enableUpdateSupport true, activation, deactivation and manual runs are suppressed and
 * the handler stays inactive.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Update handler for models that are only notified about changes and do not
 * load any data themselves.
 *
 */
public class NotifyUpdateHandler<Model extends ModelElement<?>>
            extends UpdateHandlerBase<Model>
            implements IUpdateHandler<Model> {

    private boolean enableUpdateSupport = false;

    public NotifyUpdateHandler(Model model) {
        this(model, null);
    }

    public NotifyUpdateHandler(Model model, String name) {
        super(model, name);
        // Load complete is set here because there is nothing to download.
        this.setLoadComplete(true);
        this.enableUpdateSupport = false;
    }

    public NotifyUpdateHandler(Model model, String name, boolean enableUpdateSupport) {
        this(model, name);
        this.enableUpdateSupport = enableUpdateSupport;
    }

    @Override
    public void activateUpdate() {
        // Without update support the base scheduling is bypassed and the handler is only marked
        // inactive.
        if (enableUpdateSupport) {
            super.activateUpdate();
        } else {
            this.setUpdateActive(false);
        }
    }

    @Override
    public void deactivateUpdate() {
        if (enableUpdateSupport) {
            super.deactivateUpdate();
        } else {
            this.setUpdateActive(false);
        }
    }

    @Override
    public void runUpdate() {
        if (enableUpdateSupport) {
            super.runUpdate();
        }
    }

    /**
     * Empty, so even with update support enabled a run does no work.
     */
    @Override
    protected void performUpdate() {
    }

    @Override
    protected String getItemInfo() {
        return "Notification";
    }

    @Override
    public void markAccessed() {
        // With one argument, isNoneBlank is true only for a non-null, non-whitespace cache name,
        // and only then is the entry's access timestamp refreshed.
        if (StringUtils.isNoneBlank(this.getCacheName())) {
            AppContext.getInstance().getCacheManager().setAccessTimestamp(this.getCacheName());
        }
    }

    @Override
    public boolean retryFailedDownloads() {
        // notifications do not download anything themselves
        return false;
    }

    @Override
    public void resetFailedDownloads() {
        // notifications do not download anything themselves
    }

    @Override
    public boolean isCompletelyLoaded() {
        return true; //always true for notifications
    }

}
