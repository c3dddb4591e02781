/*
 * Owns the background executors for model updates. A two-thread scheduled pool runs recurrent
 * updates, a two-thread pool with a priority queue runs one-off updates, and a second two-thread
 * priority pool runs general work. Named single-thread scheduled executors can be created on
 * demand. All executors are registered by name in a two-way map, so shutdown can find each one's
 * name. init must be called before any scheduling method, and init first shuts down whatever a
 * previous init created.
 */
package com.evbetia.player.model.update;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UpdateThreadManager extends Loggable implements IThreadManager {
	
	private ScheduledThreadPoolExecutor scheduledExecutor;
	private ThreadPoolExecutor updateExecutor;
	private ThreadPoolExecutor worketExecutor;
		
	/**
	 * Two-way map from name to executor. Its inverse gives the name when an executor is detached
	 * at shutdown.
	 */
	BiMap<String, ExecutorService> createdExecutors = HashBiMap.create();
	/**
	 * Maps each scheduled task to its future. The keys are weak, so an entry disappears once the
	 * task itself is collected.
	 */
	WeakHashMap<Object, WeakReference<ScheduledFuture<?>>> scheduledTasks = new WeakHashMap<>();
	
	
	public static interface PriorityRunnable extends Runnable, Comparable<PriorityRunnable> {
		int getPriority();
	}
	
	public static abstract class PriorityTask implements PriorityRunnable {
		private int priority;
		
		public PriorityTask(int priority) {
			this.priority = priority;
		}
		
		public int getPriority() {
			return priority;
		}

		/**
		 * Orders by ascending priority, and a PriorityBlockingQueue hands out the smallest first.
		 * For example, priorities 1 and 5 compare as -4, so 1 runs first. This only orders tasks
		 * waiting in the queue, because a task that finds a free core thread starts at once.
		 */
		public int compareTo (PriorityRunnable another) {
			return priority - another.getPriority();
		}

	}

	
	public void scheduleRecurrentUpdate(int order, PriorityRunnable updateTask, int delay) {
		scheduleRecurrentUpdate(order, updateTask, delay, 10);
	}
	/**
	 * Uses a fixed delay counted from the end of each run, in milliseconds, with the first run
	 * after initialDelay.
	 */
	public void scheduleRecurrentUpdate(int order, PriorityRunnable updateTask, int delay, int initialDelay) {
		cancel(updateTask);
		synchronized(scheduledTasks) {
			ScheduledFuture<?> future = scheduledExecutor.scheduleWithFixedDelay(updateTask, initialDelay, delay, TimeUnit.MILLISECONDS);
			scheduledTasks.put(updateTask, new WeakReference<ScheduledFuture<?>>(future));
		}
	}
	
	/**
	 * The task's own priority, not order, places it in the update pool's queue.
	 */
	public void runUpdate(int order, PriorityRunnable updateTask) {
		updateExecutor.execute(updateTask);
	}
	
	public void execute(Runnable task) {
		execute(-100, task);
	}
	
	/**
	 * Wraps the task in a PriorityTask so the worker pool's priority queue can compare it. A plain
	 * Runnable is not Comparable.
	 */
	public void execute(int order, Runnable task) {
		final PriorityTask orderedTask = new PriorityTask(order) {
			@Override
			public void run() {
				task.run();
			}
		};
		worketExecutor.execute(orderedTask);
	}
	
	
	/**
	 * Removes the task from all three queues, then cancels its stored future with interruption and
	 * purges cancelled entries from the scheduled pool.
	 */
	public void cancel(Runnable updateTask) {
		updateExecutor.remove(updateTask);
		scheduledExecutor.remove(updateTask);
		worketExecutor.remove(updateTask);
		
		synchronized(scheduledTasks) {
			WeakReference<ScheduledFuture<?>> futureRef = scheduledTasks.get(updateTask);
			if (futureRef != null) {
				ScheduledFuture<?> future = futureRef.get();
				if (future != null) {
					future.cancel(true);
					scheduledExecutor.purge();
					scheduledTasks.remove(updateTask);
					futureRef.clear();
				}
			}
		}	
	}
	
	/**
	 * Both thread pools have a core and maximum size of two, so each runs at most two tasks at
	 * once, and queued work waits in priority order.
	 */
	public void init(IAppContext appContext) {
		shutdown(appContext);
		
		appContext.getLogger().debug(this, "initializing update thread manager");		
		
		scheduledExecutor = new ScheduledThreadPoolExecutor(2, createThreadFactory("update-worker-scheduled", Thread.NORM_PRIORITY));
		
		final PriorityBlockingQueue<Runnable> q = new PriorityBlockingQueue<Runnable>(2048);
		updateExecutor = new ThreadPoolExecutor(2, 2, 10000L, TimeUnit.MILLISECONDS, q, createThreadFactory("update-worker",Thread.NORM_PRIORITY-3));
		
		final PriorityBlockingQueue<Runnable> topQ = new PriorityBlockingQueue<Runnable>(2048);
		worketExecutor = new ThreadPoolExecutor(2, 2, 60000L, TimeUnit.MILLISECONDS, topQ, createThreadFactory("execute-worker", Thread.NORM_PRIORITY - 1));
	
		synchronized(createdExecutors) {
			createdExecutors.put("WorkerExecutor", updateExecutor);
			createdExecutors.put("PriorityExecutor", worketExecutor);
			createdExecutors.put("ScheduledExecutor", scheduledExecutor);
		}
		
		
	}


	/**
	 * Does nothing unless init has run. Every executor is first told to stop accepting work. Then
	 * each is waited on for up to 12 seconds, named executors first and the three core pools last.
	 * After that the fields are nulled and the registry cleared.
	 */
	public void shutdown(IAppContext appContext) {
		final int TERMINATE_TIMEOUT = 12;
		if (updateExecutor != null) {
			appContext.getLogger().debug(this, "shutting down update thread manager");
			scheduledExecutor.shutdown();
			updateExecutor.shutdown();
			worketExecutor.shutdown();
			
			synchronized(createdExecutors) {
				final Set<ExecutorService> executors = new HashSet<ExecutorService>(createdExecutors.values());
				for (ExecutorService executor : executors) {
					if (executor != updateExecutor && executor != worketExecutor && executor != scheduledExecutor) {
						executor.shutdown();
					}
				}


				for (ExecutorService executor : executors) {
					if (executor != updateExecutor && executor != worketExecutor && executor != scheduledExecutor) {
						shutdownExecutor(executor, TERMINATE_TIMEOUT);
					}
				}
			}
			
			shutdownExecutor(scheduledExecutor, TERMINATE_TIMEOUT);
			shutdownExecutor(worketExecutor, TERMINATE_TIMEOUT);
			shutdownExecutor(updateExecutor, TERMINATE_TIMEOUT);

			updateExecutor = null;
			scheduledExecutor = null;
			worketExecutor = null;
			createdExecutors.clear();
		}
	}

	public static ThreadFactory createThreadFactory(String name, int threadPriority) {
		return new ThreadFactoryBuilder().setPriority(threadPriority).setNameFormat(name + "-%d").build();
	}



	/**
	 * Returns the executor already registered under this name if it is a scheduled service. For
	 * example, "ScheduledExecutor" returns the shared two-thread pool, while "WorkerExecutor"
	 * throws because that executor is a plain ThreadPoolExecutor.
	 */
	public ScheduledExecutorService createSingleThreadExecutor(String name, int threadPriority) {
		synchronized(createdExecutors) {
			final ExecutorService service = createdExecutors.get(name);
			if (service != null) {
				if (service instanceof ScheduledExecutorService) {
					return (ScheduledExecutorService)service;
				} else {
					throw new RuntimeException("service " + name + " exists but is not a scheduled service");
				}
			} else {
				final ScheduledExecutorService result = Executors.newSingleThreadScheduledExecutor(createThreadFactory(name, threadPriority));
				createdExecutors.put(name, result);
				return result;
			}
		}
	}
	
	
	public void shutdownExecutor( ExecutorService service, int timeout) {
		shutdownExecutor(detachExecutor(service), service, timeout);
	}
	
	
	/**
	 * Removes the executor from the registry and returns its name. An unregistered executor is
	 * logged and named by its toString.
	 */
	public String detachExecutor(ExecutorService service) {
		String name;
		synchronized(createdExecutors) {
			name = createdExecutors.inverse().get(service);
		}
		if (name == null) {
			logError("no executor registered for " + service, new Exception("no such executor"));
			name = service.toString();
		} else {
			createdExecutors.remove(name);
		}
		return name;
	}
	
	
	/**
	 * awaitTermination returns false on a plain timeout, so shutdownNow runs only when the wait
	 * throws, such as on an interrupt. An executor still running after this is logged at debug
	 * level.
	 */
	protected void shutdownExecutor(String name, ExecutorService executorService, int timeout) {
		logDebug("shutting down " + name);
		if (!executorService.isTerminated()) {
			executorService.shutdown();
			try {
				executorService.awaitTermination(timeout, TimeUnit.SECONDS);
			} catch(Exception ex) {
				logError(name + " executor terminate timeout, forcing executor shutdown", ex);
				executorService.shutdownNow();
				try {
					executorService.awaitTermination(5, TimeUnit.SECONDS);
				} catch(Exception ex2) {
					logError(name + " executor shutdown timeout!!!", ex);
				}
			}
		}

		if (!executorService.isTerminated()) {
			logDebug(name + " was not terminated!");
		}
	}
}
