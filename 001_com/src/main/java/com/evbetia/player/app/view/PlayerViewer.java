/*
 * A JavaFX container that hosts one signage screen and layers playback controls over it. start
 * builds the screen (ScreenModel plus ScreenPresenter) when none exists, starts it, and registers
 * keyboard and mouse handlers. stop tears all of that down, terminates the model and ends full
 * screen. Mouse movement shows the top toolbar and resets a 4-second timer that hides it again.
 * playListener feeds item and round events from the presenter to the toolbar and to an optional
 * F12 debug overlay. Both overlays live in controlLayer, above the screen view.
 */
package com.evbetia.player.app.view;

import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.PlayListener;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

import java.awt.MouseInfo;
import java.awt.Point;

import javafx.beans.Observable;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class PlayerViewer extends ContainerView {
    IJavaAppContext appContext;

    ScreenModel screenModel;
    ObjectLogger logger;
    boolean isLogDebug;
    ScreenPresenter screenPresenter;
    /**
     * Guards start and stop so each does its work once per cycle; set only after the presenter has
     * been started.
     */
    boolean isStarted;
    Runnable startListener;
    Runnable stopListener;

    /**
     * Holds the toolbar and the debug overlay. The screen view is inserted at index 0 of the
     * viewer, so this layer stays above it.
     */
    ContainerView controlLayer = new ContainerView("controlLayer");

    PlayToolbar playToolbar;
    IView playToolbarView;
    Pane playToolbarNode;
    /**
     * Set by each constructor, so the most recently built viewer wins. Cleared by every stop call,
     * even when the viewer was never started.
     */
    static PlayerViewer currentInstance;

    // ENTER toggles full screen, ESCAPE stops playback, F12 toggles the debug overlay
    EventHandler<KeyEvent> keyEventHandler = keyEvent -> {
        // Returns early once the viewer is detached from the scene graph, so a handler still
        // registered on the scene acts on nothing.
        if (getParent() == null) {
            return;
        }
        switch (keyEvent.getCode()) {
            case ENTER:
                Stage stage = getStage();
                setFullScreen(!stage.isFullScreen());
                break;
            case ESCAPE:
                stop();
                break;
            case F12:
                toggleDebugView();
                break;
        }
    };

    /**
     * Scheduled 4000 ms after start and after each showControls call. The stage check skips hiding
     * once the viewer has left its window.
     */
    Runnable controlsHider = () -> {
        if (getStage() != null) {
            hideControls();
        }
    };

    DebugView debugView;

    public PlayerViewer(IJavaAppContext appContext) {
        super("PlayerViewer");

        backgroundProperty().addListener((Observable observable) -> {
            System.out.println(" ");
        });

        currentInstance = this;

        this.appContext = appContext;

        logger = new ObjectLogger(appContext.getLogger(), this);
        isLogDebug = logger.isLogDebug();

        // Gives the viewer -1 for both dimensions, as done for controlLayer, the screen view and
        // the debug overlay.
        getContainerBridge().setDimensions(-1, -1);

        setFocused(true);
        setFocusTraversable(true);

        controlLayer.getContainerBridge().setDimensions(-1, -1);
        getChildren().add(controlLayer);

        playToolbar = new PlayToolbar(getContainerBridge());
        playToolbarView = playToolbar.getView();
        // Keeps the raw JavaFX Pane behind the toolbar view, so isMouseInControlBar can run
        // screen-to-local hit tests on it.
        playToolbarNode = (Pane) ((ViewBridge) playToolbarView).getView();
        playToolbarView.setPositionAlign(IView.Alignment.TOP_CENTER);
        playToolbarView.setMargins(5, 5, 5, 5);
        // Maps toolbar buttons onto the same actions as the keyboard: stop, slide navigation on
        // the current presenter, and full-screen toggle.
        playToolbar.setControlListener(
            new PlayToolbar.IPlayControlListener() {
                @Override
                public void onStop() {
                    PlayerViewer.this.stop();
                }

                @Override
                public void onResume() {

                }

                @Override
                public void onPause() {

                }

                @Override
                public void onNextSlide() {
                    screenPresenter.switchToNextSlide();
                }

                @Override
                public void onPrevSlide() {
                    screenPresenter.switchToPrevSlide();
                }

                @Override
                public void onFullScreenToggle() {
                    setFullScreen(!getStage().isFullScreen());
                }
            }
        );

        addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> {
            // A primary double click toggles full screen and is consumed. A secondary click builds
            // a fresh context menu each time, so its first entry matches the current full-screen
            // state.
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (mouseEvent.getClickCount() == 2) {
                    mouseEvent.consume();
                    Stage stage = getStage();
                    setFullScreen(!stage.isFullScreen());
                }
            } else if (mouseEvent.getButton().equals(MouseButton.SECONDARY)) {

                ContextMenu contextMenu = new ContextMenu();
                ObservableList<MenuItem> menuItems = contextMenu.getItems();
                boolean isFullScreen = getStage().isFullScreen();
                if (isFullScreen) {
                    MenuItem exitFulscrItem = new MenuItem("Exit full screen");
                    exitFulscrItem.setAccelerator(
                        new KeyCodeCombination(KeyCode.ENTER));
                    exitFulscrItem.setOnAction(
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                setFullScreen(false);
                            }
                        }
                    );
                    menuItems.add(exitFulscrItem);
                } else {
                    MenuItem enterFulscrItem = new MenuItem("Full screen");
                    enterFulscrItem.setAccelerator(new KeyCodeCombination(KeyCode.ENTER));
                    enterFulscrItem.setOnAction(
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                setFullScreen(true);
                            }
                        }
                    );
                    menuItems.add(enterFulscrItem);
                }
                MenuItem stopItem = new MenuItem("Stop");
                stopItem.setAccelerator(new KeyCodeCombination(KeyCode.ESCAPE));
                stopItem.setOnAction(
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            stop();
                        }
                    }
                );
                menuItems.add(stopItem);
                Stage stage = getStage();
                // The menu opens at the click's screen coordinates, anchored to the stage window
                // rather than to this node.
                contextMenu.show(stage, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                mouseEvent.consume();
            }
        });

    }

    public static PlayerViewer getCurrentInstance() {
        return currentInstance;
    }

    private Stage getStage() {
        return getScene() != null ? (Stage)getScene().getWindow() : null;
    }


    /**
     * Returns false when the toolbar is not in a scene, because screenToLocal needs one. Otherwise
     * it reads the pointer through AWT in screen coordinates and converts them to the toolbar's
     * local space.
     */
    boolean isMouseInControlBar() {
        if (playToolbarNode.getScene() == null) {
            return false;
        }
        Point p = MouseInfo.getPointerInfo().getLocation();
        return playToolbarNode.contains(playToolbarNode.screenToLocal(p.getX(), p.getY()));
    }

    /**
     * No-op while the viewer has no window. stop relies on this when it leaves full screen.
     */
    final void setFullScreen(boolean fullScreen) {
        Stage stage = getStage();
        if (stage != null) {
            stage.setFullScreen(fullScreen);
        }
    }

    /**
     * Each call cancels the pending hide and schedules a new one. Continuous mouse movement
     * therefore keeps the toolbar visible, and it hides 4 s after the last move.
     */
    private void showControls() {
        setCursor(Cursor.DEFAULT);
        getContainerBridge().removeCallbacks(controlsHider);
        getContainerBridge().postDelayed(controlsHider, 4000);
        if (playToolbarView.getParent() == null) {
            controlLayer.getContainerBridge().addView(playToolbarView);
        }
    }

    /**
     * The cursor is hidden only in full screen. The toolbar stays while the pointer is over it,
     * and then remains until a later mouse move schedules another hide.
     */
    private void hideControls() {
        if (getStage() != null && getStage().isFullScreen()) {
            setCursor(Cursor.NONE);
        }
        if (playToolbarView.getParent() != null && !isMouseInControlBar()) {
            controlLayer.getContainerBridge().removeView(playToolbarView);
        }
    }

    /**
     * The first call creates the overlay and seeds its counters from playListener, so it shows
     * totals from before it was opened. The second call removes and disposes it, and nulls the
     * field so playListener stops updating it.
     */
    private void toggleDebugView() {
        if (debugView == null) {
            debugView = new DebugView();
            IContainerView debugContainer = debugView.getContainerBridge();
            // Index 0 puts the overlay first in controlLayer's children, so JavaFX draws it
            // beneath the toolbar.
            controlLayer.getChildren().add(0, debugView);
            debugContainer.setMargins(20, 120, 20, 120);
            debugContainer.setDimensions(-1, -1);
            debugContainer.setPositionAlign(IView.Alignment.TOP_CENTER);
            debugView.setPlaylistRoundsPlayedCount(playListener.getMainPlaylistRoundCount());
            debugView.setCreativesPlayedCount(playListener.getMainPlaylistItemCount());
            debugView.startUpdate();
        } else {
            debugView.getContainerBridge().removeFromParent();
            debugView.getContainerBridge().dispose();
            debugView = null;
        }
    }


    /**
     * A second call while started does nothing. The screen is built only if no presenter exists.
     * The viewer must already be in a scene, because the key handler is attached to the scene
     * itself.
     */
    public void start(int initialWidth, int initialHeight) {
        if (!isStarted) {

            if (screenPresenter == null) {
                createScreen(initialWidth, initialHeight);
            }

            if (isLogDebug) {
                if (screenPresenter != null) {
                    logger.debug("ViewerActivity onStart " + appContext.getScreenPlaylistUrl(screenModel.getKey()) +
                        " autoStart=" + appContext.getSharedStore().isAutoStart() +
                        " updateInterval=" + appContext.getScreenUpdateInterval());
                } else {
                    logger.error("ViewerActivity: no screen created");
                }
            }
            if (screenPresenter != null && !screenPresenter.isStarted()) {
                if (isLogDebug) {
                    logger.debug("ViewerActivity starting presenter");
                }
                screenPresenter.start();
            }

            isStarted = true;

            if (startListener != null) {
                startListener.run();
            }
            getScene().addEventHandler(KeyEvent.KEY_PRESSED, keyEventHandler);
            // Recorded so onMouseMove can ignore pointer movement in the first second after start.
            startTime = System.currentTimeMillis();
            addEventHandler(MouseEvent.MOUSE_MOVED, mouseMoveHandler);
            // Schedules the first hide, so a toolbar shown by the first playing item disappears
            // after 4 s without any mouse movement.
            getContainerBridge().postDelayed(controlsHider, 4000);
        }
    }

    long startTime = 0;

    EventHandler<MouseEvent> mouseMoveHandler = mouseEvent -> onMouseMove(mouseEvent);

    /**
     * Movement in the first 1000 ms after start is ignored. For example, with start at t=0, a move
     * at 800 ms does nothing and a move at 1200 ms shows the controls.
     */
    void onMouseMove(MouseEvent mouseEvent) {
        mouseEvent.consume();
        if (System.currentTimeMillis() - startTime > 1000) {
            showControls();
        }
    }

    /**
     * Undoes start in reverse: handlers are removed first, then the screen and model are
     * destroyed, and only then does the stop listener run.
     */
    public void stop() {
        currentInstance = null;
        if (isStarted) {
            getScene().removeEventHandler(KeyEvent.KEY_PRESSED, keyEventHandler);
            removeEventHandler(MouseEvent.MOUSE_MOVED, mouseMoveHandler);
            destroyScreen(true);
            setFullScreen(false);
            isStarted = false;

            if (stopListener != null) {
                stopListener.run();
            }
            startTime = 0;
            playToolbar.clean();
        }
    }


    /**
     * Any existing presenter is destroyed while the model is kept. The model is built only when
     * none exists, after initScreenServices and a read of the stored screen key. A kept model has
     * its updates reactivated, mirroring deactivateUpdate in destroyScreen.
     */
    private void createScreen(int initialWidth, int initialHeight) {
        destroyScreen(false);
        boolean isConfFastStart;

        // Always false here, so only the configuration flag can request a fast start.
        boolean isActionFastRestart = false;
        if (screenModel == null) {
            appContext.initScreenServices();
            String screenKey = appContext.getSharedStore().getScreenKey();
            // clearFastStart returns the configured fast-start flag. Its name indicates the flag
            // is cleared as it is read.
            isConfFastStart = appContext.clearFastStart();

            if (isLogDebug) {
                if (isConfFastStart || isActionFastRestart) {
                    if (isConfFastStart) {
                        logger.debug("fast restart requested by configuration");
                    }
                    if (isActionFastRestart) {
                        logger.debug("fast restart requested by action");
                    }
                } else {
                    logger.debug("fast restart requested: false");
                }
            }
            screenModel = new ScreenModel(appContext, screenKey, isActionFastRestart || isConfFastStart);
        } else {
            screenModel.activateUpdate();
        }
        screenPresenter = new ScreenPresenter(appContext);
        screenPresenter.setSize(initialWidth, initialHeight);

        // Registered before createView so playback events reach the toolbar and debug overlay.
        // destroyScreen unregisters it before destroying the presenter.
        screenPresenter.addPlayListener(playListener);


        IView screenView = screenPresenter.createView(getContainerBridge(), screenModel);
        screenView.setDimensions(-1, -1);
        // Index 0 keeps the screen view beneath controlLayer, so controls and debug overlay draw
        // on top.
        getContainerBridge().addView(screenView, 0);
        appContext.getPlayerStatus().updateLastPlayingTime();
        appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.started);
    }

    /**
     * Calls each super method before its own updates and only then reads the main-playlist
     * counters, so the debug overlay shows the counts after the super call has run.
     */
    PlayListener playListener = new PlayListener() {
        @Override
        public void onScreenStart(ScreenPresenter presenter) {
            super.onScreenStart(presenter);
        }

        @Override
        public void onPlayListRoundComplete(PlaylistPresenter presenter) {
            super.onPlayListRoundComplete(presenter);
            if (debugView != null) {
                debugView.setPlaylistRoundsPlayedCount(getMainPlaylistRoundCount());
            }
        }

        @Override
        public void onItemStarting(ScreenPresenter screenPresenter, PlaylistPresenter playlistPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {
            // Only the first item to start shows the toolbar, and only outside full screen. No
            // code shown here resets the flag, not even stop.
            if (!isPlaybackStarted) {
                isPlaybackStarted = true;
                if (getStage() != null && !getStage().isFullScreen()) {
                    PlayerViewer.this.showControls();
                }
            }
            super.onItemStarting(screenPresenter, playlistPresenter, itemPresenter);
            if (debugView != null) {
                debugView.setCreativesPlayedCount(getMainPlaylistItemCount());
            }
            playToolbar.slideStarting(screenPresenter, playlistPresenter, itemPresenter);

        }


        @Override
        public void onItemStarted(ScreenPresenter screenPresenter, PlaylistPresenter playlistPresenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {
            super.onItemStarted(screenPresenter, playlistPresenter, itemPresenter);
            if (debugView != null) {
                debugView.setCreativesPlayedCount(getMainPlaylistItemCount());
            }
            playToolbar.slideStarted(screenPresenter, playlistPresenter, itemPresenter);
        }

        @Override
        public void onItemCompleting(ScreenPresenter screenPresenter, PlaylistPresenter presenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {
            super.onItemCompleting(screenPresenter, presenter, itemPresenter);
            playToolbar.slideCompleting();
        }

    };

    boolean isPlaybackStarted;

    /**
     * Play state becomes stopped before anything else. The listener is removed before destroy, so
     * the torn-down presenter cannot call back into the toolbar. With destroyModel false the model
     * only stops updating, so the next createScreen can reuse it.
     */
    private void destroyScreen(boolean destroyModel) {
        appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);


        logger.info("destroyScreen (destroyModel=" + destroyModel + ")");
        if (screenPresenter != null) {
            screenPresenter.removePlayListener(playListener);
            if (isLogDebug) {
                logger.debug("destroyScreen destroying screen presenter");
            }

            // The view is captured only when debug logging is on, so the check that destroy
            // detached it runs only then.
            IView screenPresenterView = isLogDebug ? screenPresenter.getView() : null;
            screenPresenter.destroy();
            if (screenPresenterView != null && screenPresenterView.getParent() != null) {
                logger.warn("screenPresenter.destroy did not remove view from parent");
                screenPresenter.getView().getParent().removeView(screenPresenter.getView());
            }
            screenPresenter = null;
        }

        if (destroyModel) {
            if (isLogDebug) {
                logger.debug("destroyScreen destroying model");
            }
            if (screenModel != null) {
                screenModel.terminate();
                screenModel = null;
            }
            if (isLogDebug) {
                logger.debug("destroyScreen destroying services");
            }
            // Counterpart of initScreenServices in createScreen. It runs only on a full teardown,
            // so the next createScreen initialises services again.
            appContext.destroyScreenServices();
        } else if (screenModel != null) {
            if (isLogDebug) {
                logger.debug("destroyScreen deactivating model updates");
            }
            screenModel.deactivateUpdate();
        }
    }

    public Runnable getStartListener() {
        return startListener;
    }

    /**
     * Run by start after the presenter has been started and isStarted is set.
     */
    public void setStartListener(Runnable startEventListener) {
        this.startListener = startEventListener;
    }

    public Runnable getStopListener() {
        return stopListener;
    }

    /**
     * Run by stop after the screen is destroyed and full screen has been left.
     */
    public void setStopListener(Runnable stopEventListener) {
        this.stopListener = stopEventListener;
    }

    public ScreenModel getScreenModel() {
        return screenModel;
    }

    public ScreenPresenter getScreenPresenter() {
        return screenPresenter;
    }
}
