/*
 * Base class that loads or refreshes one model and reports the outcome to listeners. Updates run
 * as tasks on the app's update manager: a single task runs performUpdate once, and a recurrent
 * task runs it every updateInterval ms while updates are active. Each task holds the handler only
 * weakly. Error text, info text, load progress and the download outcome sit on this object, which
 * subclasses and dispatchFailure/dispatchWarning keep current. dispatchUpdate sends a
 * ModelUpdateInfo through a platform UI invoker, which first runs an optional updater and then
 * notifies each registered listener.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Cleanable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

public abstract class UpdateHandlerBase<Model extends ModelElement<?>> extends Loggable implements IUpdateHandler<Model> {

	private List<IModelListener<Model>> modelListeners = new ArrayList<>();

	protected String errorText = null;
	protected String infoText = null;
	
	private boolean isUpdateActive = false;
	private boolean isTerminated = false;
	
	private volatile int updateInterval = -1;
	
	protected boolean isLoadComplete = false;
	/**
	 * Tri-state download outcome: null means nothing is recorded or it was reset, true means the
	 * last download failed, and false means it succeeded. UpdateTask reads false to stop a single
	 * task from running while updates are inactive.
	 */
	protected volatile Boolean isDownloadFailed = null;
	private boolean retryFailedDownloadsEnabled = true;
	private Model model;
	
	protected AtomicBoolean isInUpdate = new AtomicBoolean();
	private boolean isDispatchUpdateEnabled = true;
	protected volatile boolean isDispatchProgressEnabled = true;
	private long notModifiedSince ;
	private String cacheName= null;
	
	
	public UpdateHandlerBase(Model model) {
		super();
		this.model = model;
	}

	public UpdateHandlerBase(Model model, String cacheName) {
		super();
		this.model = model;
		this.cacheName = cacheName;
	}

	public Model getModel() {
		return model;
	}

	public synchronized boolean isLoadComplete() {
		return isLoadComplete;
	}

	public synchronized void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}
	

	/**
	 * Only a recorded failure that still has error text also clears the load-complete flag and the
	 * error. The outcome is reset to null in every case, so a later retryFailedDownloads returns
	 * false until a new outcome is set.
	 */
	public synchronized void resetFailedDownloads() {
		if (isDownloadFailed != null && isDownloadFailed && hasError())  {
			isLoadComplete = false;
			setErrorText(null);
		}
		isDownloadFailed = null;
	}

	protected synchronized void setDownloadFailed(boolean failed) {
		this.isDownloadFailed = failed;
	}
	
	/**
	 * Returns true only when retries are enabled and the last download failed. In that case the
	 * error text is cleared, progress goes back to -1, the outcome is reset, and a single update
	 * is queued through runUpdate while this monitor is held.
	 */
	public synchronized boolean retryFailedDownloads() {
		if (retryFailedDownloadsEnabled && isDownloadFailed != null && isDownloadFailed)  {
			synchronized (this) {
				if (hasError()) {
					setLoadProgress(-1);
					setErrorText(null);
				}
				isDownloadFailed = null;
			}
			runUpdate();
			return true;
		} else {
			return false;
		}

	}

	public void setRetryDownloadsEnabled(boolean enabled) {
		this.retryFailedDownloadsEnabled = enabled;
	}

	public boolean isRetryDownloadsEnabled() {
		return this.retryFailedDownloadsEnabled;
	}

	
	public boolean isCompletelyLoaded() {
		return isLoadComplete();
	}

	
	public synchronized boolean hasError() {
		return errorText != null;
	}

	public synchronized String getErrorText() {
		return errorText != null ? errorText : "";
	}


	/**
	 * A null or empty text is stored as null, so hasError turns false and getErrorText returns an
	 * empty string.
	 */
	public synchronized void setErrorText(String errorText) {
		this.errorText = !StringUtils.isEmpty(errorText) ? errorText : null;
	}
	public boolean isDispatchProgressEnabled() {
		return isDispatchProgressEnabled;
	}
	
	public void setDispatchProgressEnabled(boolean enabled) {
		this.isDispatchProgressEnabled = enabled;
	}

	
	public synchronized boolean hasInfo() {
		return infoText != null;
	}

	
	public synchronized String getInfoText() {
		return infoText != null ? infoText : "";
	}

	
	public synchronized void setInfoText(String message) {
		this.infoText = !StringUtils.isEmpty(message) ? message : null;
	}

	
	public synchronized boolean isUpdateActive() {
		return isUpdateActive;
	}

	
	public synchronized boolean isTerminated() {
		return isTerminated;
	}

	protected synchronized void setUpdateActive(boolean active) {
		isUpdateActive = active;
	}
	
	
	/**
	 * Stops the recurrent schedule, then cancels the pending single task, then sets the flag. A
	 * task that is already queued checks isTerminated and returns without updating.
	 */
	public synchronized void terminate() {
		
		deactivateUpdate();
		cancelSingleUpdateTasks();
		
		isTerminated = true;
	}
	
	public void setNotModifiedSince(long value) {
		notModifiedSince = value;
	}
	
	public long getNotModifiedSince() {
		return notModifiedSince;
	}
	
	public  int getUpdateInterval() {
		return updateInterval;
	}

	public  void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}
	
	/**
	 * The active state is captured first because deactivateUpdate clears it. Updates restart only
	 * if they were active and the new interval is positive. For example, restarting with 0 leaves
	 * updates off.
	 */
	public  void restartUpdateInterval(int updateInterval) {
		final boolean updateActive = isUpdateActive();
		setUpdateInterval(updateInterval);
		deactivateUpdate();
		if (updateActive && updateInterval > 0) 
			activateUpdate();
	}

	/**
	 * Both start at -1, and retryFailedDownloads sets progress back to -1. They are volatile so
	 * they can be read without the handler lock.
	 */
	private volatile int loadSize = -1;
	private volatile int loadProgress = -1;

	public int getLoadSize() {
		return loadSize ;
	}
	
	protected void  setLoadSize(int size)  {
		this.loadSize = size;
		
	}
	
	public int getLoadProgress() {
		return loadProgress;
	}
	
	protected void setLoadProgress(int progress) {
		this.loadProgress= progress;
	}
	
	public IAppContext getAppContext() {
		return AppContext.getInstance();
	}

	public IContentCacheManager getCacheManager() {
		return AppContext.getInstance().getCacheManager();
	}

	
	
	/**
	 * Holds the handler through a WeakReference, so a queued or scheduled task does not keep the
	 * handler alive. A collected or reset handler makes run return at once. The priority is the
	 * model's order.
	 */
	private static class UpdateTask extends UpdateThreadManager.PriorityTask {
		
		public UpdateTask(UpdateHandlerBase<?> handler, boolean ignoreUpdateActive, int order) {
			super(order);
			handlerRef = new WeakReference<UpdateHandlerBase<?>>(handler);
			this.ignoreUpdateActive = ignoreUpdateActive;
		}

		WeakReference<UpdateHandlerBase<?>> handlerRef;
		boolean ignoreUpdateActive;

		UpdateHandlerBase<?> getHandler() {
			return handlerRef != null ? handlerRef.get() : null;
		}

		public void run() {
			final UpdateHandlerBase<?> handler = getHandler();
			// Returns early when the handler is gone or terminated. It also returns when updates
			// are inactive, unless this is a single run with ignoreUpdateActive set.
			if (handler == null || (!handler.isUpdateActive() && !ignoreUpdateActive) || handler.isTerminated())
				return;
			try {
				try {
					// An interrupt during this short pause, such as one from cancelling the
					// scheduled future, ends the run before performUpdate is called.
					Thread.sleep(10);
				} catch (InterruptedException ex) {
					if (AppContext.logger().isDebug(this))
						AppContext.logger().error(this, "update task handler was interrupted");
					return;
				}
				if (!handler.isTerminated()) {
					handler.performUpdate();
					// after a successful download the task stops running while updates are inactive
					final Boolean downloadFailed = handler.isDownloadFailed;
					if (downloadFailed != null && !downloadFailed)
						ignoreUpdateActive = false;
				}
			} catch (Throwable ex) {
				// After an unexpected failure the task follows the active state again. The failure
				// text is stored on the handler as its error.
				ignoreUpdateActive = false;
				AppContext.logger().error(this, "unexpected update error", ex);
				handler.setErrorText("unexpected update error " + ex.getMessage());
			}
		}

		/**
		 * Clears the reference so every later run of this task returns without doing anything.
		 */
		public void reset() {
			if (handlerRef != null)
				handlerRef.clear();
			handlerRef = null;
		}

		@Override
		public String toString() {
			final StringBuilder str = new StringBuilder(getClass().getSimpleName());
			str.append("{");

			final UpdateHandlerBase<?> handler = getHandler();
			if (handler != null) {
				str.append(handler.getModel().getDisplayName());
				str.append(", isActive=" + handler.isUpdateActive() + ", isTerminated=" + handler.isTerminated);
				
			} else {
				str.append("null");
			}
			str.append("}");
			
			return str.toString();
		}		
	}

	/**
	 * Created lazily by startUpdate and reused on later calls. The cancel helpers reset them and
	 * set them back to null, so the next start builds a fresh task.
	 */
	UpdateTask recurrentUpdateTask;
	UpdateTask singleUpdateTask;

	/**
	 * Does nothing if updates are already active. Otherwise it marks them active and starts the
	 * recurrent path of startUpdate.
	 */
	public synchronized void activateUpdate() {
		if (!isUpdateActive()) {
			if (isLogDebug())
				logDebug("activateUpdate");
			setUpdateActive(true);
			startUpdate(false, true);
		}
	}

	public synchronized void deactivateUpdate() {
		if (isUpdateActive() && isLogDebug()) 
			logDebug("deactivateUpdate");
		synchronized(this) {
			setUpdateActive(false);
			cancelRecurrentUpdateTasks();	
		}
	}

	
	private void cancelRecurrentUpdateTasks() {
		cancelUpdateTask(recurrentUpdateTask);
		this.recurrentUpdateTask = null;
	}

	private void cancelSingleUpdateTasks() {
		cancelUpdateTask(singleUpdateTask);
		this.singleUpdateTask = null;
	}

	/**
	 * The task is reset before it is removed from the executors, so a copy that is already queued
	 * or running finds no handler.
	 */
	private void cancelUpdateTask(UpdateTask updateTask) {
		if (updateTask != null) {
			updateTask.reset();
			final IThreadManager tm = AppContext.getInstance().getUpdateManager();
			if (tm != null)
				tm.cancel(updateTask);
		}
	}

	public void runUpdate() {
		if (isLogDebug())
			logDebug("runUpdate");
		startUpdate(true, true);
	}

	
	
	/**
	 * On the single path the existing task is reused. Its ignoreUpdateActive flag is set again
	 * because a successful run clears it, and the task is queued again on every call. On the
	 * recurrent path, hadUpdate decides the first delay. With an interval of 5000, a newly created
	 * task first runs after 10 ms, while an existing task waits 5000 ms. With an interval of zero
	 * or less, only a newly created task is run, and it runs once.
	 */
	protected void startUpdate(boolean forceOneTimeOnly, boolean runNow) {
		
		boolean hadUpdate = true;
		if (forceOneTimeOnly) {
			synchronized(this) {
				if (singleUpdateTask == null) {
					hadUpdate = false;
					singleUpdateTask = new UpdateTask(this, true, model.getOrder());
				}
				singleUpdateTask.ignoreUpdateActive = true;
			}
			if (isLogDebug())
				logDebug("startUpdate - scheduling single update " + getModel().getClass().getSimpleName() + " / " + getItemInfo());
			AppContext.getInstance().getUpdateManager().runUpdate(model.getOrder(), singleUpdateTask);
		} else {
			synchronized(this) {
				if (recurrentUpdateTask == null) {
					hadUpdate = false;
					recurrentUpdateTask = new UpdateTask(this, false, model.getOrder());
				}
			}
			
			final int updateInterval = getUpdateInterval();
			if (updateInterval > 0) {
				if (isLogDebug())
					logDebug("startUpdate - scheduling recurrent update with inteval " + getUpdateInterval() + " " + getModel().getClass().getSimpleName() + " / " + getItemInfo());
				// scheduleRecurrentUpdate cancels any earlier schedule of the same task, so
				// rescheduling replaces it and never doubles it.
				AppContext.getInstance().getUpdateManager().scheduleRecurrentUpdate(model.getOrder(), recurrentUpdateTask, updateInterval, hadUpdate ? updateInterval : 10);
			} else if (!hadUpdate) {
				AppContext.getInstance().getUpdateManager().runUpdate(model.getOrder(), recurrentUpdateTask);
			}
		}
	}	
	
	
	public void addModelListener(IModelListener<Model> listener) {
		synchronized(modelListeners) {
			modelListeners.add(listener);
		}
	}
	
	public void removeModelListener(IModelListener<Model> listener) {
		synchronized(modelListeners) {
			modelListeners.remove(listener);
		}
	}
	
	protected abstract void performUpdate();
	protected abstract String getItemInfo();

	public void dispatchUpdate(int updateType, Runnable updater) {
		dispatchUpdate(new ModelUpdateInfo<Model>(updateType, model), updater);
	}	

	public void dispatchUpdate(int updateType) {
		dispatchUpdate(new ModelUpdateInfo<Model>(updateType, model), null);
	}	
	
	protected void dispatchProgress(long progress) {
		if (isDispatchProgressEnabled()) {
			final ModelUpdateInfo<Model> updateInfo = new ModelUpdateInfo<Model>(ModelUpdateInfo.LOAD_PROGRESS, getModel(), progress);
			dispatchUpdate(updateInfo);
		}		
		
	}
	
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo) {
		dispatchUpdate(updateInfo, null);
	}
	
	
	/**
	 * Walks the cause chain to the first throwable that has a message, and builds text such as
	 * "load failed (Connection refused) /ConnectException/". Errors and runtime exceptions also
	 * have their stack trace logged. If the text equals the current error text, nothing is
	 * dispatched. If the message is null, the text stays null and the error is cleared.
	 */
	public void dispatchFailure(String message, Throwable errorDetail) {
		String errorMsg = message;
		Throwable error = errorDetail;
		if (error != null) {
			while(StringUtils.isEmpty(error.getMessage()) && error.getCause() != null && error.getCause() != error) 
				error = error.getCause();
			if (errorMsg != null)
				errorMsg += " (" + error.getMessage() + ") /" + error.getClass().getSimpleName() + "/"; 
			if (isLogDebug()) {
				logDebug("onLoadFailure " + message, error);
				if (errorDetail != error)
					errorMsg += " " + error;
			}
		} 
		if (error != null && ((!(error instanceof Exception)) || error instanceof RuntimeException)) {
			final StringWriter sw = new StringWriter();
			error.printStackTrace(new PrintWriter(sw));
			logDebug(sw.toString());
		}
		

		final String errorContent = errorMsg;
		
		if (!getErrorText().equals(errorMsg)) {
			// avoid error duplication
			setErrorText(errorContent);
			setInfoText(null);
			
			// The text is set at once for readers on this thread, and set again by the updater on
			// the invoker so it is in place before listeners run.
			if (isDispatchUpdateEnabled) {
				dispatchUpdate(ModelUpdateInfo.LOAD_ERROR, new Runnable() {
					public void run() {
						setErrorText(errorContent);
						setInfoText(null);
					}
				});
			} else {
				// UI updates are disabled
				setErrorText(errorContent);
				setInfoText(null);
			}
		}
	}

	
	/**
	 * Stores the message as info text and clears any error, but still dispatches it with the
	 * LOAD_ERROR type. A repeat of the current info text is skipped.
	 */
	public void dispatchWarning(String message, Throwable error) {
		while (error != null && StringUtils.isEmpty(error.getMessage()) && error.getCause() != null) 
			error = error.getCause();
		
		if (error != null)
			message += " (" + (error.getMessage() != null ? error.getMessage() : "" + error) + ")";
		final String errorContent = message;
		if (isLogDebug())
			logDebug("onLoadFailure");
		
		if (!getInfoText().equals(errorContent)) {
			if (isDispatchUpdateEnabled) {
				dispatchUpdate(ModelUpdateInfo.LOAD_ERROR, new Runnable() {
					public void run() {
						setErrorText(null);
						setInfoText(errorContent);
					}
				});
			} else {
				setErrorText(null);
				setInfoText(errorContent);
			}
		}
		
		
	}
	
	
	/**
	 * Runnable passed to the platform UI invoker. It runs the updater, notifies listeners, cleans
	 * up a Cleanable updater, and nulls its fields afterwards so the handler and info are
	 * released. A failure in the updater is stored as the handler's error text.
	 */
	private static class ModelUpdater<Model extends ModelElement<?>> implements Runnable {
		ModelUpdateInfo<Model> updateInfo;
		Runnable updater;
		UpdateHandlerBase<Model> updateHandler;
		String logName;
			
		public ModelUpdater(UpdateHandlerBase<Model> handler, ModelUpdateInfo<Model> updateInfo, Runnable updater) {
			super();
			this.updateHandler = handler;
			this.updateInfo = updateInfo;
			this.updater = updater;
			this.logName = updateInfo.getSource() != null ? updateInfo.getSource().getDisplayName() : updateInfo + "";
		}

		@Override
		public void run() {
			try {
				// first do update to make sure that UI access updated values 
				if (updater != null)
					updater.run();
				// next notify listeners
				synchronized(updateHandler.modelListeners) {
					// Listeners are iterated over a copy. The lock is reentrant, so a listener
					// that adds or removes listeners inside onUpdate changes the list it is not
					// iterating.
					final List<IModelListener<Model>> modelListeners = new ArrayList<>(updateHandler.modelListeners);
					for(IModelListener<Model> listener : modelListeners) {
						try {
							listener.onUpdate(updateInfo);
						} catch (Exception ex) {
							updateHandler.logError("error while invoking model listener " + listener, ex);
						}
					}
				}
				
				if (updater != null && updater instanceof Cleanable) 
					((Cleanable) updater).clean();
				
			} catch(Throwable t ) {
				try {
					updateHandler.setErrorText("error invoking update " + t);
					updateHandler.logError("error while invoking update  " + updateInfo, t);
				} catch (Throwable tt) {
					System.err.println(getClass().getName() + "error while logging exception " + tt);
				}
			}
			updateHandler = null;
			updateInfo = null;
			updater = null;
		}
		
		@Override
		public String toString() {
			return "UpdateHandler$ModelUpdater " + logName;
		}
	}
	
	/**
	 * Async listeners decide through onBeforeUpdate whether they need the UI run, and any other
	 * listener always needs it. The invoker is started only when there is an updater or some
	 * listener needs it. For example, one async listener returning false with a null updater
	 * dispatches nothing.
	 */
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo, Runnable updater) {
		if (!isDispatchUpdateEnabled) 
			return;
		
		boolean hasUIListeners = false;
		
		synchronized(modelListeners) {
			for (IModelListener<Model> listener : modelListeners) {
				if (listener instanceof IAsyncModelListener) {
					try {
						hasUIListeners = ((IAsyncModelListener<Model>) listener).onBeforeUpdate(updateInfo) || hasUIListeners;	
					} catch (Exception ex) {
						logError("error while invoking async listeners", ex);
					}
				} else {
					hasUIListeners = true;
				}
			}
		}
		
		if (updater != null || hasUIListeners) {
			final IUpdateInvoker uiInvoker = Platform.INSTANCE.createUIInvoker(new ModelUpdater<Model>(this, updateInfo, updater));
			uiInvoker.start();
		}
	}

	
	public String getCacheName() {
		return cacheName;
	}
	
	
	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}
}
