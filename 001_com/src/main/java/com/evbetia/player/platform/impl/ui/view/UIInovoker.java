/*
 * Runs an action on the JavaFX application thread, either once or every period milliseconds.
 * start() either posts the first run at once or schedules it on a single-thread executor after
 * period; run() only posts runExec to the FX thread, which runs the action and, when period is
 * positive, schedules the next run(). State changes happen under runSync, and stop() cancels any
 * pending run and drops the action.
 */
package com.evbetia.player.platform.impl.ui.view;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.IUpdateInvoker;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public class UIInovoker extends Loggable implements Runnable, IUpdateInvoker
{
	public Runnable action;

	int		 period;

	boolean runOnStart = false;

	boolean isStarted = false;

	boolean supressSubsequentTraces = false;

	boolean runPerformed = false;

	boolean isRecurrent = false;

	ScheduledFuture<?> scheduledRun;

	boolean				   isRunning = false;

	Object					 runSync = new Object();

	ScheduledExecutorService scheduler;

	public UIInovoker(Runnable executor)
	{
			// Period 0 with runOnStart, so the action runs once on the FX thread and the invoker
			// then stops itself.
			this(executor, 0, true);
		}

	public UIInovoker(Runnable action, int period, boolean runOnStart, boolean isRecurrent)
	{
			this.runOnStart = runOnStart;
			this.period = period;
			this.isRecurrent = isRecurrent;

			this.action = action;
		}


	public UIInovoker(Runnable action, int period, boolean runOnStart)
	{
			// Recurrence follows the period: 500 repeats every 500 ms, while 0 runs once.
			this(action, period, runOnStart, period > 0);
		}


	public void stop()
	{
			synchronized (runSync) {
					isStarted = false;
					if (scheduledRun != null) {
							scheduledRun.cancel(false);
							scheduledRun = null;
						}
					scheduler = null;
					action = null;
				}
		}

	@Override
	public void start()
	{
			synchronized (runSync) {
					// A second start() while running, or a start() after stop() has dropped the
					// action, only logs an error.
					if (!isStarted && action != null) {
							if (runOnStart)
									run();
							else {
									scheduler = AppContext.getInstance().getUpdateManager().createSingleThreadExecutor("UIInvoker", 7);
									scheduledRun = scheduler.schedule(this, period, TimeUnit.MILLISECONDS);
								}
							// Setting the flag after run() is still in time, because run() only
							// queues runExec, which then sees isStarted as true.
							isStarted = true;
					} else{
							AppContext.logger().error(this," already started or no action");
						}
				}
		}

	@Override
	public void run() {
			// hope, this method will not be stuck
			Platform.runLater(() -> runExec());
		}

	private void runExec()
	{
			synchronized (runSync) {
					try {
							if (isStarted && action != null) {
									if (!isRunning) {
											scheduledRun = null;
											isRunning = true;
											action.run();
											boolean isTrace = AppContext.logger().isTrace(this);
											if (!isStarted) {
													if (isTrace && (!supressSubsequentTraces || !runPerformed)) logTrace("invoker stopped during run, no next run");
											} else if (period > 0) {
													// An invoker started with runOnStart has no
													// scheduler yet, so one is created at its first
													// recurring run.
													if (scheduler == null) scheduler = AppContext.getInstance().getUpdateManager().createSingleThreadExecutor("UIInvoker",
															Thread.NORM_PRIORITY);
													if (!scheduler.isShutdown()) {
															if (isTrace && (!supressSubsequentTraces || !runPerformed)) logTrace("executing " + action);
															scheduledRun = scheduler.schedule(this, period, TimeUnit.MILLISECONDS);
													} else
														if (isTrace && (!supressSubsequentTraces || !runPerformed)) logTrace("can not schedule next run - scheduler is suspended");
												} else {
														if (isTrace && (!supressSubsequentTraces || !runPerformed)) logTrace("one time invocation finished,  " + action.toString());
														// With period 0 the invoker stops after one run and
														// cannot be started again, because stop() drops the
														// action.
														stop(); // one shot invoker
												}
											isRunning = false;
									}
							} else
								if (isLogDebug()) logDebug("can't run, executor already running");
						} catch (Throwable t) {
									// Any throwable from the action stops the invoker for good.
									stop();
									logWarning("can't run, executor stopped", t);
							}
					// With supressSubsequentTraces set, trace lines are written only until this
					// flag is set by the first attempt.
					runPerformed = true;
				}
		}


	public boolean isSupressSubsequentTraces()
	{
			return supressSubsequentTraces;
		}

	public void setSupressSubsequentTraces(boolean supressSubsequentTraces)
	{
			this.supressSubsequentTraces = supressSubsequentTraces;
		}

	public int getPeriod()
	{
			return period;
		}

	public boolean isRunOnStart()
	{
			return runOnStart;
		}

}
