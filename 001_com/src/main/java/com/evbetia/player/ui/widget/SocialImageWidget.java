/*
 * Shows a social image model in a JavaFX pane, taking the first child widget as the main photo, an
 * optional second as a user picture and an optional third as a text label. Each update clears the
 * presenter view and re-adds the shared container. The children are arranged only once, and the
 * user picture and label are stacked in a vertical box placed at the picture's original position.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ISocialLayout;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.platform.impl.ui.bridge.PaneViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.TextViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.VBoxViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IImageView;
import com.evbetia.player.ui.widget.base.ContainerWidget;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class SocialImageWidget extends ContainerWidget<SocialImage> {
    WebImageWidget photo;
    WebImageWidget userpic;
    TextWidget userLabel;

    TextViewBridge labelView;

    /**
     * containerPane is the JavaFX node behind container; the user box is added to it directly,
     * while the photo goes through the bridge.
     */
    Pane containerPane = new Pane();
    PaneViewBridge container = new PaneViewBridge(containerPane);

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends SocialImage> updateInfo) {
        super.updateItemView(updateInfo);

        ISocialLayout layout = getModel().getLayout();
        IContainerView presenterView = getPresenterView();

        // This runs on every update, so the presenter shows only the container even when the
        // children were arranged on an earlier update.
        presenterView.removeAllViews();
        presenterView.addView(container);

        // The photo field doubles as an already-built flag, and the casts below assume the
        // children come in photo, userpic, label order.
        if (photo != null || getChildren().size() < 1) return;
        photo = (WebImageWidget) getChildren().get(0);

        photo.getView().setDimensions(-2, -1);
        photo.setKeepAspectRatio(true);

        container.addView(photo.getView());
        if(layout.isUserPicLeft()) {
            photo.setScaleType(IImageView.ScaleType.FIT_END);
        } else{
            photo.setScaleType(IImageView.ScaleType.FIT_START);
        }

        if (getChildren().size() > 1)
            userpic = (WebImageWidget) getChildren().get(1);

        if (getChildren().size() > 2)
            userLabel = (TextWidget) getChildren().get(2);


        if (userpic != null) {


            VBoxViewBridge userBox = new VBoxViewBridge();
            VBox userBoxView = (VBox) userBox.getView();
            userBoxView.setSpacing(4);
            Node userpicView = ((ViewBridge) userpic.getView()).getView();
            // These are read before setPosition(0, 0) below resets the userpic, so the box can
            // take over the picture's original place.
            double userPicX = userpicView.getLayoutX();
            double userPicY = userpicView.getLayoutY();

            userpic.getView().setPosition(0, 0);
            userpic.setKeepAspectRatio(true);

            containerPane.getChildren().add(userBoxView);


            if (userLabel != null) {
                ContainerView.ContainerViewBridge containerView = (ContainerView.ContainerViewBridge) userLabel.getView();
                // The label's inner node is moved out of its own container into the box, with its
                // padding cleared and a -2 top margin that pulls it 2 pixels upward.
                Node labelView = (Node) containerView.getContainerView().getChildren().get(0);
                labelView.setStyle("-fx-padding: 0;");
                userBoxView.getChildren().add(labelView);
                VBox.setMargin(labelView, new Insets(-2, 0, 0, 0));
            }

            userpic.setKeepAspectRatio(false);

            // Example: userPicY 100, userpic height 40 and box height 60 give layoutY 80, so the
            // box grows upward; the userpic height is read once when the binding is made and does
            // not follow later changes.
            if (!layout.isUserPicTop()) {
                // keep the box's bottom edge at the userpic's original bottom edge
                userBoxView.layoutYProperty().bind((ObservableValue) userBoxView.heightProperty().subtract(userpicView.getBoundsInLocal().getHeight()).negate().add(userPicY));

            } else {
                userBoxView.setLayoutY(userPicY);
            }

            if (!layout.isUserPicLeft()) {
                userBoxView.setLayoutX(userPicX);
            } else {
                userBoxView.setLayoutX(userPicX);
            }

            userBox.addView(userpic.getView());
        }
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }
}
