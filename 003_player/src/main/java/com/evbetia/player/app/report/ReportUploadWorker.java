/*
 * Uploads queued media report files and player monitor data to the collector on a background
 * scheduled executor. start builds the collector client and two self-rescheduling runners: media
 * reports first run 20 s after start, then every reportPeriod ms, and monitor data first runs
 * after 1 s, then every 8 s. The monitor path sends, in order of preference, the full player info,
 * a partial update or a bare play-state status, with its own throttling. stop queues one final
 * status send, shuts the executor down in stages, then clears the fields so start can run again.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * UploadWorker is used to upload reports.
 * It asynchronously executes two tasks: upload media report files queued by ReportQueueWorker
 * and upload player monitor info and status.
 * The executor should always be shut down gracefully.
 */
public class ReportUploadWorker extends Loggable {

    /**
     * Rebuilt on every start with the player id from the context passed to start.
     */
    ReportCollectorClient collectorClient;

    IAppContext appContext;
    ReportQueueWorker reportQueue;

    ScheduledExecutorService uploadExecutor;
    /**
     * Becomes true as soon as stop begins and false again on the next start that creates a new
     * executor.
     */
    AtomicBoolean isTerminated = new AtomicBoolean(false);

    UploadMediaReportsRunner uploadMediaReportsRunner;
    UpdateInfoRunner updatePlayerInfoRunner;

    /**
     * Created only once, so the last uploaded info and update are kept across a stop and a later
     * start.
     */
    PlayerInfoManager playerInfoManager;

    /**
     * All three values are in milliseconds and are set in start before the runners are scheduled.
     */
    long monitorPeriod;
    long monitorUpdateMaxInterval;
    long reportPeriod;

    synchronized void start(ReportQueueWorker reportQueue, IAppContext appContext) {
        collectorClient = new ReportCollectorClient(appContext.getPlayerInfo().getPlayerId());
        this.appContext = appContext;
        this.reportQueue = reportQueue;
        if (playerInfoManager == null) {
            playerInfoManager = new PlayerInfoManager();
            playerInfoManager.init();
        }
        // A null runner marks the worker as stopped, because stop clears it; a second start
        // without stop only logs a warning.
        if (uploadMediaReportsRunner == null) {
            uploadMediaReportsRunner = new UploadMediaReportsRunner();
            updatePlayerInfoRunner = new UpdateInfoRunner();

            logInfo("starting report uploader");
            logInfo("monitor report=" + appContext.getMonitorReportUrl());
            logInfo("media report=" + appContext.getMediaReportUrl());

            uploadExecutor = createExecutor();
            isTerminated.set(false);
            // 8 * 60 * 1000 = 480000 ms, so a status is re-sent at least every 8 minutes even when
            // the play state has not changed.
            monitorUpdateMaxInterval = 8 * 60 * 1000;
            monitorPeriod = 8 * 1000L;
            reportPeriod = appContext.getReportInteval();

            uploadExecutor.schedule(uploadMediaReportsRunner, 20 * 1000, TimeUnit.MILLISECONDS);
            uploadExecutor.schedule(updatePlayerInfoRunner, 1000, TimeUnit.MILLISECONDS);

            if (isLogDebug()) logDebug("report uploader started");
        }
        else {
            logWarning("start: already started");
        }
    }

    synchronized void stop(IAppContext appContext) {
        if (uploadExecutor != null) {
            isTerminated.set(true);
            if (isLogDebug()) logDebug("stopping report uploader...");

            // The flag is reset before the final runner is queued, so that runner does send the
            // status and the wait loop below watches this stop call only.
            terminateRunnerExecuted = false;
            // The runner is queued before shutdown because shutdown refuses new tasks; the
            // periodic runners see isShutdown and stop rescheduling themselves.
            uploadExecutor.execute(new UpdateMonitorTerminateRunner());
            uploadExecutor.shutdown();

            final int TERMNT_POLL_PERIOD = 100;
            // Each wait returns early once the executor has terminated, and the loop also ends as
            // soon as the final runner sets the flag.
            for (int i=0; i<60 && !terminateRunnerExecuted; i++) { // wait up to 6 seconds
                awaitExecutorTermination(TERMNT_POLL_PERIOD, TimeUnit.MILLISECONDS);
            }
            // The flag's value is kept here so that a send finishing during the forced shutdown
            // below can be told apart and logged.
            boolean terminateRunnerComplete = terminateRunnerExecuted;
            if (!terminateRunnerExecuted) {
                logWarning("termination status send didn't complete gracefully");
            }

            if (!uploadExecutor.isTerminated()) {
                // shutdownNow interrupts running tasks, then up to 2 s and then 3 s more are
                // allowed before the worker gives up waiting.
                uploadExecutor.shutdownNow();
                awaitExecutorTermination(2, TimeUnit.SECONDS);
                if (!uploadExecutor.isTerminated()) {
                    if (isLogDebug()) logDebug("upload executor didn't shut down gracefully, waiting more");
                    awaitExecutorTermination(3, TimeUnit.SECONDS);
                    if (isLogDebug()) logDebug("upload executor didn't shut down gracefully, giving up");
                }
            }

            if (!terminateRunnerComplete && terminateRunnerExecuted) {
                logInfo("termination status finally sent gracefully");
            }

            // Clearing these fields lets a later start create new runners and a new executor.
            uploadMediaReportsRunner = null;
            updatePlayerInfoRunner = null;
            uploadExecutor = null;

            logInfo("report uploader stopped");

            this.appContext = null;
        }
        else {
            logWarning("stop: not running");
        }

    }

    private void awaitExecutorTermination(long duration, TimeUnit unit) {
        try {
            uploadExecutor.awaitTermination(duration, unit);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isTerminated() {
        return isTerminated.get();
    }

    /// upload runners

    class UploadMediaReportsRunner implements Runnable {
        @Override
        public void run() {
            try {
                uploadMediaReports();

                // The field is read once into a local because stop may set it to null from another
                // thread between the check and the schedule call. The next run is scheduled only
                // after a normal return.
                ScheduledExecutorService executor = uploadExecutor;
                if (executor != null && !executor.isShutdown()) {
                    executor.schedule(this, reportPeriod, TimeUnit.MILLISECONDS);
                }
            }
            catch (Throwable t) {
                logUploadException("error sending media report", t);
            }
        }
    }

    class UpdateInfoRunner implements Runnable {
        @Override
        public void run() {
            try {
                updatePlayerInfo();

                ScheduledExecutorService executor = uploadExecutor;
                if (executor != null && !executor.isShutdown()) {
                    executor.schedule(this, monitorPeriod, TimeUnit.MILLISECONDS);
                }
            }
            catch (Throwable t) {
                logUploadException("error sending player info", t);
            }
        }
    }

    volatile boolean terminateRunnerExecuted = false;
    class UpdateMonitorTerminateRunner implements Runnable {
        @Override
        public void run() {
            logTrace("UpdateMonitorTerminateRunner is starting");
            try {
                // The flag is false here when it comes from stop, which resets it before queuing
                // this runner.
                if (!terminateRunnerExecuted) {
                    updateMonitorStatus();
                }
            }
            catch (Throwable t) {
                logUploadException("error sending termination status", t);
            }

            // Set whether the send succeeded or threw, so stop stops waiting either way.
            terminateRunnerExecuted = true;
            logTrace("UpdateMonitorTerminateRunner is finished");
        }
    }


    /// ----------------------- media report -------------------------------------

    protected void uploadMediaReports() {

        // exit without uploading when no media reports
        if (reportQueue == null) return;

        // The whole iterator is passed to the client; an upload error is logged here and the
        // runner still schedules its next run.
        Iterator<File> uploadFilesIt = reportQueue.getReportFiles();

        if (!uploadFilesIt.hasNext()) {
            if (isLogTrace()) logTrace("no media reports to upload");
            return;
        }

        try {
            collectorClient.uploadMediaReportData(appContext.getMediaReportUrl(), uploadFilesIt);
        }
        catch (Exception ex) {
            logClientError("error uploading media reports ", ex);
        }

    }


    /// ----------------------- player info and status  -------------------------------------

    // shared

    String lastPlayState = "";
    /**
     * Starting at 0 makes the first delta huge, so the first status check is allowed as soon as
     * player info has been uploaded once.
     */
    long lastStateUpdate = 0;

    int statusFailCount = 0;

    /**
     * Only one kind of data is sent per run: changed info first, otherwise a changed update,
     * otherwise a throttled status. Nothing is marked as uploaded when the upload fails, so the
     * same data is offered again on the next 8 s run.
     */
    protected void updatePlayerInfo() {
        IMonitorPlayerInfo info = playerInfoManager.getLastPlayerInfoIfChanged();
        if (info != null) {
            if (uploadMonitorData(info)) {
                playerInfoManager.setLastUploadedPlayerInfo(info);

                // every player info update contains update as well, so we can update it as well
                IMonitorPlayerUpdate update = playerInfoManager.getLastPlayerUpdateIfChanged();
                if (update != null) {
                    playerInfoManager.setLastUploadedPlayerUpdate(update);
                }

                if (isLogTrace()) logTrace("uploaded monitor info");
            }
        }
        else {
            IMonitorPlayerUpdate update = playerInfoManager.getLastPlayerUpdateIfChanged();
            if (update != null) {
                if (uploadMonitorData(update)) {
                    playerInfoManager.setLastUploadedPlayerUpdate(update);
                    if (isLogTrace()) logTrace("uploaded monitor update");
                }
            }
            else {
                updateMonitorStatus();
            }
        }
    }

    protected void updateMonitorStatus() {

        String playState = playerInfoManager.getPlayerState();
        long lastStateUpdateDelta = System.currentTimeMillis() - lastStateUpdate;
        boolean stateChanged = !StringUtils.equals(playState, lastPlayState);

        // Example: the last attempt at t=100000 and the state changes at t=103000 gives a delta of
        // 3000, which is not above 5000, so the send waits; at t=105001 it goes out. An unchanged
        // state is re-sent only once the delta passes 480000.
        boolean canUpdateState = (stateChanged && lastStateUpdateDelta > 5000)
                || lastStateUpdateDelta > monitorUpdateMaxInterval;

        // Status is never sent before at least one full player info upload has succeeded.
        if (canUpdateState && playerInfoManager.hasUploadedPlayerInfo()) {
            // set dates for next check only if meet the condition for update attempt
            lastStateUpdate = System.currentTimeMillis();

            try {
                String result = collectorClient.updateMonitorStatus(appContext.getMonitorReportUrl(), playState);
                if (result == null) {
                    lastPlayState = playState;

                    if (isLogTrace()) logTrace("sent monitor status '" + playState + "'");
                }
                else {
                    // Storing "error" makes the real state differ on the next check. With the 60 s
                    // push, an attempt at t=100000 gives lastStateUpdate=160000, so the next try
                    // comes after t=165000.
                    lastPlayState = "error";
                    lastStateUpdate+=60000;

                    if (result.equals("monitor.info.request")) {
                        if (isLogTrace()) logTrace("monitor upload returned MONITOR_REQUEST_INFO, set info to forced");

                        playerInfoManager.setInfoForced(true);
                    }
                    else {
                        // This is caught just below, which adds another 10 s on top of the 60 s
                        // already added.
                        throw new Exception("unexpected status update response " + result);
                    }
                }

            }
            catch(Exception ex) {
                // A failed call leaves lastPlayState unchanged; if the state then matches, the
                // next try waits for the 8-minute interval plus these 10 s.
                lastStateUpdate+=10000;
                logClientError("error updating monitor player status ", ex);
            }
        }
        else {
            if (isLogTrace() && stateChanged) logTrace("monitor status change is in " +
                    "update delta, skipping (" + lastPlayState + "->" + playState+")");
        }
    }

    private boolean uploadMonitorData(IMonitorPlayerUpdate playerData) {
        try {
            collectorClient.uploadMonitorInfoData(appContext.getMonitorReportUrl(), playerData);
            return true;
        }
        catch (IOException ex) {
            // if internet is unavailable, the error is IO, and we don't log stack trace for this error
            logError("io error uploading player info "+ex);
        }
        catch (Exception ex) {
            logClientError("error uploading player info ", ex);
        }
        return false;
    }


    ///  ------------------------ common ----------------------------

    protected ScheduledExecutorService createExecutor() {
        // The executor comes from the context's update manager and is passed to detachExecutor
        // before it is returned.
        ScheduledExecutorService exec = appContext.getUpdateManager().createSingleThreadExecutor(getClass().getSimpleName(),
                2);
        appContext.getUpdateManager().detachExecutor(exec);
        return exec;
    }

    protected void logUploadException(String msg, Throwable t) {
        // Only the message is printed for IO errors. Any other Throwable also gets its stack
        // trace, on standard error rather than through the logger.
        if (t instanceof IOException) {
            System.err.println(msg + " " + t);
        }
        else {
            System.err.println(msg);
            t.printStackTrace();
        }
    }

    private void logClientError(String msg, Exception ex) {
        // The stack trace is logged only when debug logging is on; otherwise a single line with
        // the exception text is logged.
        if (!isLogDebug()) {
            logError(msg+" "+ex);
        }
        else {
            logError(msg, ex);
        }
    }

}
