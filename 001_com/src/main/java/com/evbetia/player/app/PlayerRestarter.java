/*
 * Restarts the player application at a time read from SharedStore, and as a watchdog when the UI
 * thread stops answering. start posts a repeating ping on the screen view that stamps lastUIPing,
 * and schedules tasks on a single-thread executor; those tasks call restartIfNotAlive, which
 * forces a restart if the last ping is too old. At the scheduled time a restart either happens at
 * once or waits for the next playlist or item finish, reported through the listener callbacks,
 * with a timer that forces it after restartForceDelay. start and stop are each guarded by
 * isStarted, and stop cancels pending work and drops the executor and player.
 */
package com.evbetia.player.app;

import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.view.PlayerViewer;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.ScreenPresenter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

public class PlayerRestarter extends Loggable implements PlaylistPresenter.OnPlaylistFinishListener {
    // dependencies
    IJavaAppContext appContext;

    // mutable state
    volatile ScheduledExecutorService executor;
    volatile PlayerViewer player;
    volatile ScheduledFuture<?> scheduledCheckAlive;
    volatile ScheduledFuture<?> scheduledRestart;
    /**
     * start sets this to false, so the keep-alive check loop is never scheduled; the UI ping still
     * runs when scheduled restarts are enabled.
     */
    volatile boolean isRestartKeepAlive;
    volatile boolean isRestartOnItem;
    volatile boolean isRestartSchedule;

    volatile long restartForceDelay;

    volatile boolean isStarted;

    // config values
    static final long KEEP_ALIVE_INTERVAL = 20000;
    static final long CHECK_ALIVE_INTERVAL = 40000;
    /**
     * This is just over four ping intervals of 20000 ms, so a gap of more than 81000 ms since the
     * last ping counts as a stalled UI thread.
     */
    static final long CHECK_ALIVE_TIMEOUT = 81000;

    PlayerRestarter(IJavaAppContext appContext) {
        this.appContext = appContext;

        this.isRestartKeepAlive = false;
        this.isRestartSchedule = false;
        this.isStarted = false;
    }

    public void start(PlayerViewer player) {
        if (isStarted)
            return;
        isStarted = true;

        assert (player != null);
        assert (player.getScreenPresenter() != null);
        assert (player.getScreenPresenter().getView() != null);

        this.player = player;

        executor = appContext.getUpdateManager().createSingleThreadExecutor("PlayerRestarter", 10);
        appContext.getUpdateManager().detachExecutor(executor);

        final SharedStore sharedStore = appContext.getSharedStore();
        isRestartKeepAlive = false; // keep-alive restart is disabled
        isRestartSchedule = sharedStore.isRestartScheduleEnabled();

        // Stamping the ping now gives the UI a full timeout window before the first check.
        lastUIPing.set(System.currentTimeMillis());

        if (isRestartKeepAlive || isRestartSchedule) {
            // The ping runs through the view's postDelayed, so lastUIPing only advances while that
            // view keeps running posted work.
            player.getScreenPresenter().getView().postDelayed(pingAliveTask, KEEP_ALIVE_INTERVAL);
            if (isLogTrace())
                logTrace("starting keep alive ping with interval " + KEEP_ALIVE_INTERVAL);
        }

        if (isRestartSchedule) {
            isRestartOnItem = sharedStore.isScheduleRestartOnItem();
            restartForceDelay = sharedStore.getScheduleRestartForceDelay();

            final Calendar nextInvoke = sharedStore.getNextRestartScheduleTime();
            if (isLogDebug()) {
                final DateFormat df = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.getDefault());
                logDebug("setting restart schedule at " + df.format(nextInvoke.getTime()) + ", onitem=" + isRestartOnItem + ", force delay=" + restartForceDelay);
            }
            // The delay is the next restart time minus now; for example, 03:00 next against 02:30
            // now gives 1800000 ms. The future is kept in scheduledCheckAlive, which stop cancels.
            scheduledCheckAlive = executor.schedule(scheduledRestartTask, nextInvoke.getTimeInMillis() - Calendar.getInstance().getTimeInMillis(), TimeUnit.MILLISECONDS);
        }

        if (isRestartKeepAlive) {
            if (isLogDebug())
                logDebug("starting alive check with inteval " + CHECK_ALIVE_INTERVAL);
            lastUIPing.set(System.currentTimeMillis());
            scheduledCheckAlive = executor.schedule(checkAliveTask, CHECK_ALIVE_INTERVAL, TimeUnit.MILLISECONDS);
        }
        logDebug("started");
    }

    public void stop() {
        if (!isStarted)
            return;
        isStarted = false;

        isRestartKeepAlive = false;
        isRestartSchedule = false;

        lastUIPing.set(System.currentTimeMillis());

        // cancel(true) also interrupts a task that is already running.
        if (scheduledCheckAlive != null) {
            scheduledCheckAlive.cancel(true);
            scheduledCheckAlive = null;
        }
        if (scheduledRestart != null) {
            scheduledRestart.cancel(true);
            scheduledRestart = null;
        }

        executor.shutdownNow();
        executor = null;
        if (player != null)
            player = null;

        logDebug("stopped");
    }

    AtomicLong lastUIPing = new AtomicLong();
    /**
     * Re-posts itself after each run, forming a loop that ends once the player, presenter or view
     * is gone, as after stop clears player.
     */
    Runnable pingAliveTask = new Runnable() {
        @Override
        public void run() {
            lastUIPing.set(System.currentTimeMillis());
            if (player != null && player.getScreenPresenter() != null && player.getScreenPresenter().getView() != null)
                player.getScreenPresenter().getView().postDelayed(pingAliveTask, KEEP_ALIVE_INTERVAL);
        }
    };

    Runnable checkAliveTask = new Runnable() {
        @Override
        public void run() {
            if (!isRestartKeepAlive)
                return;

            restartIfNotAlive();
            // Each run schedules the next one 40000 ms later, until isRestartKeepAlive is cleared.
            scheduledCheckAlive = executor.schedule(checkAliveTask, CHECK_ALIVE_INTERVAL, TimeUnit.MILLISECONDS);
        }
    };

    Runnable scheduledRestartTask = new Runnable() {
        @Override
        public void run() {
            if (!isRestartSchedule)
                return;

            logInfo("performing scheduled restart");

            // A stalled UI thread would never run the runLater block below, so liveness is checked
            // here first, from the executor thread.
            restartIfNotAlive();

            // The presenter is queried and the listener is registered on the JavaFX application
            // thread.
            Platform.runLater(() -> {
                final ScreenPresenter screenPresenter = player.getScreenPresenter();
                if (screenPresenter != null) {
                    if (restartForceDelay > 0) {
                        logInfo("scheduling restart on playlist/item completion or forcing in " + restartForceDelay + "ms");
                        // Whichever comes first wins. A finish callback restarts gracefully, and
                        // the stop inside gracefulAppRestart cancels this timer; otherwise the
                        // timer checks liveness and posts the restart after restartForceDelay ms.
                        scheduledRestart = executor.schedule(() -> {
                            restartIfNotAlive();
                            logInfo("playlist completion timeout, posting restart now");
                            Platform.runLater(() -> gracefulAppRestart());
                        }, restartForceDelay, TimeUnit.MILLISECONDS);
                        screenPresenter.addOnFinishListener(PlayerRestarter.this);
                    } else {
                        logInfo("restartForceDelay is 0,  performing restart now");
                        gracefulAppRestart();
                    }
                } else {
                    logError("no presenter on scheduled restart, performing restart now");
                    gracefulAppRestart();
                }
            });
        }
    };

    private synchronized void restartIfNotAlive() {
        // For example, a last ping 90000 ms ago exceeds 81000 and forces the restart, while one
        // 60000 ms ago does nothing.
        final long timeSincePing = System.currentTimeMillis() - lastUIPing.get();
        if (timeSincePing > CHECK_ALIVE_TIMEOUT) {
            logError("keep alive interval timeout, forcing restart");
            forceAppRestart();
        }
    }

    private synchronized void forceAppRestart() {
        // stop runs first, so the ping loop and executor tasks are halted during the two-second
        // pause before restartApplication(false).
        stop();
        try {
            Thread.sleep(2000);
        } catch (Exception ign) { }
        logError("forced application restart");
        SignageApp.restartApplication(false);
    }

    private boolean gracefulAppRestart() {
        stop();
        logInfo("graceful application restart");
        return SignageApp.restartApplication(true);
    }

    @Override
    public boolean onPlaylistFinish(PlaylistPresenter p) {
        // Playlist completion triggers the restart only when restart on item is off; otherwise
        // onPlaylistItemFinish handles it. The method returns the negated restart result, and true
        // whenever no restart applies.
        if (isRestartSchedule && !isRestartOnItem) {
            logInfo("restarting on playlist completion");
            return !gracefulAppRestart();
        }
        return true;
    }

    @Override
    public boolean onPlaylistItemFinish(PlaylistPresenter p) {
        // Works like onPlaylistFinish, but for item completion, and only when isRestartOnItem is
        // set.
        if (isRestartSchedule && isRestartOnItem) {
            logInfo("restarting on item completion");
            return !gracefulAppRestart();
        }
        return true;
    }
}
