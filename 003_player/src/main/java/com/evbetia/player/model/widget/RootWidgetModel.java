/*
 * Root of one content's widget tree, which also owns that content's font loading. setup must run
 * before init: it stores the screen, content and playlist keys, and decides font support from the
 * deserialized contentVersion. init then hands the declared font references to the screen's font
 * manager, starts loading them with an error listener attached, and builds the volatile-store key
 * from the two keys. Only after that does it initialise the container and start its update. Load
 * state, loading lists and access marking combine the container with the font collection. Font
 * failures surface through getInfoText.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.DownloadStatusSnapshot;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.VolatileStore;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.font.FontElement;
import com.evbetia.player.model.widget.base.font.FontReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RootWidgetModel extends ContainerWidgetModel<RootWidgetModel> {

    @Expose
    List<FontReference> fontReferences = new ArrayList<>();

    @Expose
    int contentVersion = 0;

    String key;
    String playlistKey;
    List<String> mediaReferenceKeys = new ArrayList<>();
    VolatileStore volatileStore;
    private String volatileStoreKey;
    ScreenModel screen;
    WebMediaCollection fontElements = new WebMediaCollection();
    private boolean isFontSupportEnabled;

    /**
     * Font support needs contentVersion 3 or higher and the environment flag "disableFontSupport"
     * unset or false. For example, content version 2 keeps fonts off whatever the flag says.
     */
    public void setup(ScreenModel screen, String playlistKey, String key, List<String> mediaReferences) {
        // Only checked with debug logging on, and only against values set by an earlier setup. A
        // first call with empty fields logs nothing. The media list must match element by element
        // and in order.
        if (isLogDebug() && (
                (!StringUtils.isEmpty(this.key) && !StringUtils.equals(key, this.key))
                        || (!StringUtils.isEmpty(this.playlistKey) && !StringUtils.equals(playlistKey, this.playlistKey))
                        || (!this.mediaReferenceKeys.isEmpty() && !this.mediaReferenceKeys.equals(mediaReferences)))) {
            logError("init - references differ!");
        }

        this.key = key;
        this.playlistKey = playlistKey;
        this.mediaReferenceKeys = mediaReferences;
        this.screen = screen;
        this.isFontSupportEnabled = this.getContentVersion() >= 3 && !AppContext.getInstance().getEnvConf().getBool("disableFontSupport", false);
    }

    @Override
    public void init(int order) {
        if (!isInitialized()) {
            // Fonts are handed over before super.init, so the font collection is already filled
            // and updating when the container's children initialise.
            if (fontReferences != null && isFontSupportEnabled()) {
                getScreen().getFontManager().addFonts(fontReferences, appContext, fontElements);
                fontElements.init(order);
                // The listener is added before runItemsUpdate so that errors and completion from
                // that update reach it.
                fontElements.addItemsModelListener(fontErrorListener);
                fontElements.runItemsUpdate();
            }
            // For key "abc" and playlist "7" this gives "content.abc-PL7.vprop". getVolatileStore,
            // markAccessed and getDownloadStatus use this key, so they depend on init having run.
            volatileStoreKey = "content." + getKey() + "-PL" + getPlaylistKey() + ".vprop";
            super.init(order);
            runUpdate();
        }
    }

    /**
     * Turns font update events into the root's font error state. Only onBeforeUpdate acts;
     * onUpdate ignores every event.
     */
    class FontErrorListener implements IAsyncModelListener<FontElement> {

        @Override
        public void onUpdate(ModelUpdateInfo<? extends FontElement> data) {
        }

        @Override
        public boolean onBeforeUpdate(ModelUpdateInfo<? extends FontElement> info) {
            // An event that carries an error is reported as an error even if it also marks load
            // completion.
            if (info.hasError()) {
                onFontLoadError(info.getSource(), info.getSource().getErrorText());
            } else if (info.hasUpdateType(ModelUpdateInfo.LOAD_COMPLETE)) {
                onFontLoadComplete();
            }
            return false;
        }
    }

    FontErrorListener fontErrorListener = new FontErrorListener();
    private String fontLoadError = null;

    /**
     * The container's own notification takes precedence; the font error is shown only when super
     * returns null.
     */
    @Override
    public String getInfoText() {
        String notification = super.getInfoText();
        if (notification == null)
            notification = fontLoadError;
        return notification;
    }

    /**
     * The same message is logged and dispatched only once. A different font or error text replaces
     * the stored message and is reported again.
     */
    private void onFontLoadError(FontElement element, String errorText) {
        String newError = "Font '" + element.getFont().getFamilyName() + "' loading has failed (" + errorText + ")";
        if (!StringUtils.equals(newError, fontLoadError)) {
            fontLoadError = newError;
            logError(fontLoadError);
            dispatchWarning(fontLoadError, null);
        }
    }

    /**
     * When loading ends incomplete, the first font element with non-empty error text is reported
     * and the scan stops, and the stored error stays. The error is cleared only once every font
     * has loaded completely.
     */
    private void onFontLoadComplete() {
        if (!fontElements.isCompletelyLoaded()) {
            for (Object item : fontElements.copyItems()) {
                WidgetModel<?> element = (WidgetModel<?>) item;
                String elementError = element.getErrorText();
                if (!StringUtils.isEmpty(elementError)) {
                    onFontLoadError((FontElement) element, elementError);
                    break;
                }
            }
            return;
        }
        fontLoadError = null;
    }

    @Override
    public void activateUpdate() {
        super.activateUpdate();
    }

    @Override
    public void deactivateUpdate() {
        super.deactivateUpdate();
    }

    @Override
    public void terminate() {
        // The listener is removed before super.terminate so that font events after termination no
        // longer reach this root.
        fontElements.removeItemsModelListener(fontErrorListener);
        super.terminate();
    }

    @Override
    public void preload(int order) {
        super.preload(order);
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
    }

    public String getKey() {
        return key;
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    /**
     * Created on first use and then reused for the life of this root.
     */
    public IPropertyStore getVolatileStore() {
        if (volatileStore == null)
            volatileStore = new VolatileStore(appContext, volatileStoreKey, true);
        return volatileStore;
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // Loading counts as finished only when both the widget tree and the fonts are finished.
        return super.isLoadingElementsFinished() && fontElements.isLoadingElementsFinished();
    }

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && fontElements.isCompletelyLoaded();
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        // Font elements are listed ahead of the container's own loading elements.
        fontElements.getLoadingElements(loadingList);
        super.getLoadingElements(loadingList);
    }

    @Override
    public void markAccessed() {
        // Touches the cache entry named by the volatile-store key, then the fonts and the widget
        // tree.
        appContext.getCacheManager().setAccessTimestamp(volatileStoreKey);
        fontElements.markAccessed();
        super.markAccessed();
    }

    public void getDownloadStatus(DownloadStatusSnapshot statusData) {
        statusData.add(volatileStoreKey, getUpdateHandler());
    }

    /**
     * The tree's chain of getRoot calls ends here; TextWidgetModel reaches the screen's font
     * manager through it.
     */
    @Override
    public RootWidgetModel getRoot() {
        return this;
    }

    public ScreenModel getScreen() {
        return screen;
    }

    public boolean isFontSupportEnabled() {
        return isFontSupportEnabled;
    }

    public int getContentVersion() {
        return contentVersion;
    }
}
