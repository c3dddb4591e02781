/*
 * Exposes a JavaFX VBox as a box view, with child alignment and vertical growth set through the
 * player's view interfaces.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IView;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class VBoxViewBridge extends PaneViewBridge implements IBoxView {

    public VBoxViewBridge() {
        this( new VBox());
    }

    public VBoxViewBridge(VBox view) {
        super( view);
    }

    public void setAlign(IView.Alignment align) {
        ((VBox) containerView).setAlignment( alignToPos(align));
    }

    /**
     * Set element space filling
     */
    @Override
    public void setSpaceFill(IView view) {
        // The view must be a ViewBridge, or the cast throws ClassCastException. With ALWAYS, the
        // child takes the box's spare vertical space.
        ViewBridge viewBridge = (ViewBridge) view;
        VBox.setVgrow(viewBridge.getView(), Priority.ALWAYS);
    }

    public VBox getVbox() {
        return (VBox) getView();
    }
}
