package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Interface for a thread manager that provides thread instances running the
 * content update of the model.
 *
 */
public interface IThreadManager {

    /**
     * The overload with a rate also gives the repeat period. The other one takes only a start
     * delay.
     */
    public void scheduleRecurrentUpdate(int priority, UpdateThreadManager.PriorityRunnable update, int delay,
                int rate);

    public void scheduleRecurrentUpdate(int priority, UpdateThreadManager.PriorityRunnable update, int delay);

    public void runUpdate(int priority, UpdateThreadManager.PriorityRunnable update);

    public void execute(Runnable update);

    public void execute(int priority, Runnable update);

    public void cancel(Runnable runnable);

    /**
     * Excutes initializiation tasks of the update manager after app context
     * initialization is completed.
     */
    public void init(IAppContext appContext);

    /**
     * Executes shutdown code when the appwill be destroyed.
     */
    public void shutdown(IAppContext appContext);

    /**
     * A scheduled executor is returned, so callers can both submit and schedule work on the one
     * named thread.
     */
    public ScheduledExecutorService createSingleThreadExecutor(final String threadName,
            int priority);

    public void shutdownExecutor(ExecutorService executor, int priority);

    public String detachExecutor(ExecutorService executor);

}
