/*
 * Builds a playback toolbar with stop, next-slide and full-screen buttons, an elapsed/total time
 * readout and a label for the current creative. Button presses go to the IPlayControlListener set
 * by the owner. The player calls slideStarting, slideStarted and slideCompleting around each item;
 * these store the current presenters, note when the item began, and enable, disable or dim the
 * controls. While the toolbar is in a scene, a self-reposting task refreshes the time every 500
 * ms, and leaving the scene stops it.
 */
package com.evbetia.player.app.view;

import com.evbetia.player.model.PlaylistItemsModel;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.HBoxViewBridge;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;

public class PlayToolbar {

    IPlayControlListener controlListener;

    IContainerView toolbarView;
    ITextView slideLabel1;
    ITextView slideLabel2;
    ITextView timeLabel;
    HBox controlBar;
    HBox playControlBar;
    IBoxView slideInfoBox;

    /**
     * Wall-clock milliseconds when the current item began; set by slideStarting and reset to 0 by
     * clean.
     */
    long startTime = 0;

    /**
     * True while the toolbar view is in a scene. timedUpdater checks it before reposting, so the
     * loop ends once the view leaves.
     */
    boolean isDisplaying = false;

    private Runnable timedUpdater = new Runnable() {
        @Override
        public void run() {
            if (isDisplaying) {
                updateTimeDisplay();
                toolbarView.postDelayed(timedUpdater, 500);
            }
        }
    };

    ScreenPresenter screenPresenter;

    PlaylistPresenter playlistPresenter;

    PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter;

    /**
     * True from a slideStarting that has an item until slideCompleting or clean; updateDisplay
     * restores the label to full opacity only while this holds.
     */
    boolean isStarted;

    public PlayToolbar(IView contextView) {
        createView(contextView);
    }

    public void setControlListener(IPlayControlListener listener) {
        controlListener = listener;
    }

    private void createView(IView contextView) {
        toolbarView = Platform.UI.createContainerView(contextView);

        // start or stop the timed updates as the toolbar enters or leaves a scene
        Pane view = (Pane) ((ViewBridge)toolbarView).getView();
        view.sceneProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if (newValue != null) {
                onShow();
            } else {
                onHide();
            }
        });

        // The view is capped at 640 wide and given a height of 80.
        view.setMaxWidth(640);
        toolbarView.setDimensions(-1, 80);
        toolbarView.setRoundedBackgroundColor(0xB0000000, 8);

        IBoxView containerBox = Platform.UI.createVBox(contextView);
        toolbarView.addView(containerBox);
        containerBox.setDimensions(-1, -1);
        containerBox.setMargins(10, 5, 10, 5);

        IBoxView controlBarBox = Platform.UI.createHBox(contextView);
        controlBarBox.setPadding(0, 4, 0, 2);
        containerBox.addView(controlBarBox);

        // The HBox behind controlBarBox is pulled out so that plain JavaFX buttons can sit beside
        // the bridged views. The row ends up as stop, the hidden next-slide group, the time label,
        // a spacer that takes the free width, and then the full-screen button at the right.
        controlBar = ((HBoxViewBridge) controlBarBox).getHbox();
        controlBar.setSpacing(8);
        controlBar.setAlignment(Pos.CENTER_LEFT);

        controlBar.getChildren().add(createPlayButton("stop", 32, event -> {
            if (controlListener != null) {
                controlListener.onStop();
            }
        }));

        // Hidden until slideStarting reports a screen.
        playControlBar = new HBox();
        playControlBar.setPadding(new Insets(0, 2, 0, 0));
        playControlBar.setSpacing(4);
        playControlBar.setAlignment(Pos.CENTER_LEFT);
        playControlBar.setVisible(false);
        controlBar.getChildren().add(playControlBar);

        playControlBar.getChildren().add(createPlayButton("forward", 22, event -> {
            if (controlListener != null) {
                controlListener.onNextSlide();
            }
        }));

        timeLabel = Platform.UI.createTextView(contextView);
        timeLabel.setTextSize(20);
        timeLabel.setTextColor(0xFFFFFFFF);
        controlBarBox.addView(timeLabel);
        timeLabel.setVisible(false);

        IView spacer = Platform.UI.createContainerView(contextView);
        controlBarBox.addView(spacer);
        controlBarBox.setSpaceFill(spacer);

        controlBar.getChildren().add(createPlayButton("fullscreen", 32, event -> {
            if (controlListener != null) {
                controlListener.onFullScreenToggle();
            }
        }));

        // Second row, holding the creative label; hidden until a screen is present.
        slideInfoBox = Platform.UI.createHBox(contextView);
        containerBox.addView(slideInfoBox);

        slideLabel1 = Platform.UI.createTextView(contextView);
        slideLabel1.setTextSize(22);
        slideLabel1.setTextColor(0xFFFFFFFF);
        slideInfoBox.addView(slideLabel1);
        slideInfoBox.setVisible(false);
    }

    private Button createPlayButton(String name, int size, EventHandler<ActionEvent> eventHandler) {
        return createPlayButton(name, size, null, eventHandler);
    }

    /**
     * The icon is loaded from /asset/playback/<name>.png on the classpath and scaled to size by
     * size pixels. The button never takes keyboard focus, and a null tooltip or handler is simply
     * not set.
     */
    private Button createPlayButton(String name, int size, String tooltip, EventHandler<ActionEvent> eventHandler) {
        Button button = new Button();
        if (eventHandler != null) {
            button.setOnAction(eventHandler);
        }
        button.setPadding(new Insets(0, 0, 0, 0));
        button.setFocusTraversable(false);
        if (tooltip != null) {
            button.setTooltip(new Tooltip(tooltip));
        }
        button.setStyle("-fx-font-family:Helvetica;-fx-focus-color: transparent;-fx-background-color: transparent;-fx-text-fill: white;");
        button.setCursor(Cursor.CLOSED_HAND);

        ImageView icon = new ImageView("/asset/playback/" + name + ".png");
        icon.setFitWidth(size);
        icon.setFitHeight(size);
        button.setGraphic(icon);

        return button;
    }

    public IView getView() {
        return toolbarView;
    }

    /**
     * Refreshes at once on attach, then starts the 500 ms loop.
     */
    private void onShow() {
        isDisplaying = true;
        updateDisplay();
        toolbarView.postDelayed(timedUpdater, 500);
    }

    /**
     * Besides clearing the flag, this cancels the refresh already queued.
     */
    private void onHide() {
        isDisplaying = false;
        toolbarView.removeCallbacks(timedUpdater);
    }

    /**
     * Drops the presenters so that the next refresh shows "--" and an empty time.
     */
    public void clean() {
        screenPresenter = null;
        playlistPresenter = null;
        itemPresenter = null;
        isStarted = false;
        startTime = 0;
    }

    /**
     * Called once the item is playing; it re-enables the next-slide group that slideStarting
     * disabled.
     */
    public void slideStarted(
            ScreenPresenter screenPresenter,
            PlaylistPresenter playlistPresenter,
            PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {

        this.screenPresenter = screenPresenter;
        this.playlistPresenter = playlistPresenter;
        this.itemPresenter = itemPresenter;

        if (isDisplaying) {
            updateDisplay();
        }
        playControlBar.setDisable(false);
    }

    /**
     * Called before an item plays. A null item leaves startTime as it was and marks nothing as
     * started; a null screen hides the time, next-slide and label rows.
     */
    public void slideStarting(
            ScreenPresenter screenPresenter,
            PlaylistPresenter playlistPresenter,
            PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {

        this.screenPresenter = screenPresenter;
        this.playlistPresenter = playlistPresenter;
        this.itemPresenter = itemPresenter;

        if (itemPresenter != null) {
            startTime = System.currentTimeMillis();
            isStarted = true;
        } else {
            isStarted = false;
        }

        if (isDisplaying) {
            updateDisplay();
        }

        boolean hasScreen = screenPresenter != null;
        playControlBar.setVisible(hasScreen);
        timeLabel.setVisible(hasScreen);
        slideInfoBox.setVisible(hasScreen);
        playControlBar.setDisable(true);
    }

    /**
     * Dims the label to half opacity and disables next-slide; a later updateDisplay after a new
     * start brings the opacity back to full.
     */
    public void slideCompleting() {
        slideLabel1.setAlpha(0.5f);
        isStarted = false;
        playControlBar.setDisable(true);
    }

    // appends the duration (in milliseconds) as HH:mm:ss
    private static void formatDuration(long duration, StringBuilder result) {
        // For example, 3725000 ms gives 3725000/3600000 = 1 hour, (3725000 % 3600000)/60000 = 2
        // minutes and (3725000 % 60000)/1000 = 5 seconds, written as 01:02:05. Hours of 100 or
        // more print all their digits.
        long res = duration / 3600000;
        if (res < 10) {
            result.append('0');
        }
        result.append(res);
        result.append(":");
        res = (duration % 3600000) / 60000;
        if (res < 10) {
            result.append('0');
        }
        result.append(res);
        result.append(":");
        res = (duration % 60000) / 1000;
        if (res < 10) {
            result.append('0');
        }
        result.append(res);
    }

    private void updateDisplay() {

        // The label falls back to "--" when there is no item, no model, or the built label is
        // empty.
        if (itemPresenter != null && itemPresenter.getModel() != null) {

            String label = buildItemLabel(screenPresenter, playlistPresenter, itemPresenter);

            if (!StringUtils.isEmpty(label)) {
                slideLabel1.setContent(label);
            } else {
                slideLabel1.setContent("--");
            }
        } else {
            slideLabel1.setContent("--");
        }

        updateTimeDisplay();

        if (isStarted) {
            slideLabel1.setAlpha(1.0f);
        }
    }

    private void updateTimeDisplay() {

        if (itemPresenter != null && itemPresenter.getModel() != null) {
            StringBuilder timeText = new StringBuilder();

            if (startTime >= 0) {
                formatDuration(System.currentTimeMillis() - startTime, timeText);
            } else {
                timeText.append("--:--:--");
            }

            timeText.append(" / ");

            // The model duration is multiplied by 1000, so it is taken as seconds; zero or less
            // shows dashes. For example, 90 s into a 300 s item reads 00:01:30 / 00:05:00.
            long duration = itemPresenter.getModel().getDuration();

            if (duration > 0) {
                formatDuration(duration * 1000, timeText);
            } else {
                timeText.append("--:--:--");
            }
            timeLabel.setContent(timeText.toString());
        } else {
            timeLabel.setContent("");
        }
    }

    /**
     * Joins the non-empty parts, with " / " after each leading part, and returns an empty string
     * when every part is empty.
     */
    String buildItemLabel(
            ScreenPresenter screenPresenter,
            PlaylistPresenter playlistPresenter,
            PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {

        String screenLabel = null;
        String playlistLabel = null;
        String creativeLabel = null;

        if (itemPresenter != null) {

            PlaylistItem<?> creative = itemPresenter.getModel();
            // The main playlist is read through screenPresenter's model, so screenPresenter must
            // be non-null whenever itemPresenter is set.
            PlaylistItemsModel playlistItems =
                    screenPresenter.getModel().getPlaylist().getMainPlaylist();

            // items not from the main playlist are shown as advertisements
            if (StringUtils.equals(creative.getPlaylistKey(), playlistItems.getPlaylistKey())) {
                // StringUtils.equals counts two null keys as equal, so an item and a main playlist
                // that both lack a key show the creative label.
                creativeLabel = itemPresenter.getModel().getCreativeLabel();
            } else {
                creativeLabel = "Advertisement";
            }
        }

        StringBuilder itemLabelStr = new StringBuilder();

        if (! StringUtils.isEmpty(screenLabel)) {
            itemLabelStr.append(screenLabel).append(" / ");
        }

        if (! StringUtils.isEmpty(playlistLabel)) {
            itemLabelStr.append(playlistLabel).append(" / ");
        }

        if (! StringUtils.isEmpty(creativeLabel)) {
            itemLabelStr.append(creativeLabel);
        }

        return itemLabelStr.toString();
    }

    /**
     * Of these callbacks, the toolbar's buttons call only onStop, onNextSlide and
     * onFullScreenToggle. A press is ignored while no listener is set.
     */
    public interface IPlayControlListener {
        void onFullScreenToggle();
        void onNextSlide();
        void onPrevSlide();
        void onStop();
        void onPause();
        void onResume();
    }
}
