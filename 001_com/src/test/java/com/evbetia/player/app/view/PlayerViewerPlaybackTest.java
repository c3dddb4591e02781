/*
 * Starts one player window for the whole class against a BackendTestServer whose screen "controls"
 * holds two 3 s items, then checks item timing, the toolbar and key controls. Methods run in name
 * order, so the timing test runs before the controls test, which ends by stopping the player with
 * ESCAPE. Item switches are detected through PlayerStatus's last change time, not through the UI.
 * The static helpers showViewer, closeViewer, onFx and await are also used by
 * ExternalCameraPlaybackTest.
 */
package com.evbetia.player.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.AppInvokeParams;
import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.app.conf.JavaAppContext;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.model.BackendTestServer;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.ITextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playback and its controls as the program joins them: a PlayerViewer in a window, started as SignageApp starts
 * it, plays the screen whose key the entry screen saved, from a backend started here; then its
 * toolbar and keys drive playback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerViewerPlaybackTest {

    static BackendTestServer backend;
    static Path home;
    static IJavaAppContext context;
    static Stage stage;
    static PlayerViewer viewer;
    /**
     * Set on the FX thread by the stop listener and read on the test thread after ESCAPE.
     */
    static final AtomicBoolean stopListenerRan = new AtomicBoolean();

    @BeforeClass
    public static void startPlayer() throws Exception {
        backend = new BackendTestServer();
        // Set with put, so this body wins over any data file of the same path.
        backend.put(BackendTestServer.SCREEN + "controls", "{\"playlists\":[{\"playlistKey\":\"main\",\"playlistItems\":["
                + "{\"creativeKey\":\"photo1.jpg\",\"duration\":3,\"creativeLabel\":\"First\"},"
                + "{\"creativeKey\":\"slide1.png\",\"duration\":3,\"creativeLabel\":\"Second\"}]}]}");
        home = Files.createTempDirectory("player-viewer-test");
        backend.configurePlayer(home, "viewertest", "screeenkey=controls\n");
        Platform.startup(() -> { });
        context = JavaAppContext.initFromApp(new AppInvokeParams(Map.of("instanceId", "viewertest")));
        onFx(() -> {
            viewer = showViewer(context);
            // The window is kept so the ENTER steps can read its full-screen state.
            stage = (Stage) viewer.getScene().getWindow();
            // The stop listener is set before start, so the ESCAPE step can check that it ran.
            viewer.setStopListener(() -> stopListenerRan.set(true));
            viewer.start(636, 360);
            return null;
        });
    }

    @AfterClass
    public static void closePlayer() throws Exception {
        onFx(() -> closeViewer(viewer));
        backend.stopContext(context, home);
    }

    /** The player view in a shown 640x360 window, not started yet. */
    static PlayerViewer showViewer(IJavaAppContext context) {
        Pane root = new Pane();
        Stage window = new Stage();
        window.setScene(new Scene(root, 640, 360));
        window.show();
        // The viewer is added to a shown scene, so getScene().getWindow() works for the callers
        // and for closeViewer.
        PlayerViewer playerViewer = new PlayerViewer(context);
        root.getChildren().add(playerViewer);
        return playerViewer;
    }

    /**
     * Returns Void so it fits the Callable taken by onFx.
     */
    static Void closeViewer(PlayerViewer playerViewer) {
        playerViewer.stop();
        ((Stage) playerViewer.getScene().getWindow()).close();
        return null;
    }

    /**
     * Queues the action on the FX thread and blocks for up to 10 s. An exception from the action
     * comes back wrapped in an ExecutionException, and an overrun throws TimeoutException. Calling
     * it from the FX thread itself would only time out, because the queued task cannot run until
     * the caller returns.
     */
    public static <T> T onFx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Checks every 10 ms, so a 2 000 ms timeout allows about 200 checks. An exception from the
     * condition ends the wait at once.
     */
    public static void await(Callable<Boolean> condition, long timeoutMs, String what) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " not within " + timeoutMs + " ms");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the next item switch and returns {item index, switch time}. */
    static long[] nextSwitch(long timeoutMs) throws Exception {
        // The change time is read before waiting, so a switch that happened before the call is not
        // counted, but one that happens after the read is.
        PlayerStatus status = context.getPlayerStatus();
        long last = status.getPlayItemLastChangeTime();
        await(() -> status.getPlayItemLastChangeTime() != last, timeoutMs, "item switch");
        return new long[] {status.getPlayItemIndex(), status.getPlayItemLastChangeTime()};
    }

    static String text(ITextView view) throws Exception {
        // Assumes the text view is a ViewBridge wrapping a Label; the text is read on the FX
        // thread.
        return onFx(() -> ((Label) ((ViewBridge) view).getView()).getText());
    }

    static void press(KeyCode key) throws Exception {
        onFx(() -> {
            // The event is fired straight at the viewer, so the test does not depend on keyboard
            // focus.
            Event.fireEvent(viewer, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
            return null;
        });
    }

    @Test
    public void playsItemsInTurnForTheirDurationAndLabelsThem() throws Exception {
        // The first wait is long because the screen must load before any item plays.
        long[] previous = nextSwitch(20_000);
        // the loading view goes once the screen has loaded
        await(() -> onFx(() -> viewer.lookup("#loadCountLabel")) == null, 5_000, "loading view gone");
        // the toolbar, shown as the first item starts, names the item playing and its duration
        String label = previous[0] == 0 ? "First" : "Second";
        await(() -> label.equals(text(viewer.playToolbar.slideLabel1)), 2_000, "toolbar label " + label);
        // The total after the slash is the item's 3 s duration.
        assertTrue(text(viewer.playToolbar.timeLabel).endsWith(" / 00:00:03"));
        for (int i = 0; i < 2; i++) {
            long[] next = nextSwitch(10_000);
            // With two items the index alternates, so after 0 comes 1 - 0 = 1, and after 1 comes
            // 0.
            assertEquals(1 - previous[0], next[0]);
            long played = next[1] - previous[1];
            // A 3 s item must play between 2.5 s and 4.5 s.
            assertTrue("3 s item played " + played + " ms", played > 2_500 && played < 4_500);
            previous = next;
        }
    }

    @Test
    public void toolbarAndKeysControlPlayback() throws Exception {
        // forward: the next item at once instead of after 3 s
        long[] started = nextSwitch(10_000);
        // Forward is taken to be the first child of the play control bar.
        Button forward = (Button) viewer.playToolbar.playControlBar.getChildren().get(0);
        await(() -> !onFx(forward::isDisabled), 3_000, "forward enabled");
        onFx(() -> {
            forward.fire();
            return null;
        });
        // A 1 s wait and a gap under 2.5 s show the switch came from the button, ahead of the
        // item's 3 s end.
        long[] forwarded = nextSwitch(1_000);
        assertEquals(1 - started[0], forwarded[0]);
        assertTrue(forwarded[1] - started[1] < 2_500);

        press(KeyCode.F12);
        // The first F12 adds the debug view to the control layer, and the second removes it and
        // clears the field.
        assertTrue(onFx(() -> viewer.controlLayer.getChildren().contains(viewer.debugView)));
        press(KeyCode.F12);
        assertNull(viewer.debugView);

        // Each ENTER toggles full screen on the window.
        press(KeyCode.ENTER);
        assertTrue(onFx(stage::isFullScreen));
        press(KeyCode.ENTER);
        assertFalse(onFx(stage::isFullScreen));

        // ESCAPE stops playback: the stop listener runs, the state is stopped and the update
        // manager is gone.
        press(KeyCode.ESCAPE);
        assertTrue(stopListenerRan.get());
        assertEquals(PlayerStatus.PlayState.stopped, context.getPlayerStatus().getPlayState());
        assertNull(context.getUpdateManager());
        long stoppedAt = context.getPlayerStatus().getPlayItemLastChangeTime();
        // 3.5 s is longer than one 3 s item, so a switch would have happened if playback had kept
        // running.
        Thread.sleep(3_500);
        assertEquals("no item switch after stop", stoppedAt, context.getPlayerStatus().getPlayItemLastChangeTime());
    }
}
