/*
 * Abstract base for model elements that hands nearly all load, error, listener and update
 * behaviour to an optional update handler. Query methods return fixed defaults when no handler is
 * set: loaded true, progress and size -1, empty texts, no error. Setter and dispatch methods go
 * through getSetterHandler, which creates a notification handler on first need, so those calls
 * never lose their effect. An element also carries an order value set by init or preload, and a
 * termination flag that counts only while no handler exists.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class ModelElement<Model extends ModelElement<? extends Model>>
		extends Loggable implements Cloneable, IUpdateHandler<Model> {

	/**
	 * Null until a subclass installs one or a setter call forces the default notification handler.
	 */
	IUpdateHandler<Model> updateHandler;

	boolean isTerminated=false;

	/**
	 * Copies any existing error and info text into the new handler before replacing the old one,
	 * so messages survive a handler swap. Passing null drops the handler without copying.
	 */
	protected void setUpdateHandler(IUpdateHandler<Model> handler) {
		if (handler!=null && updateHandler!=null) {
			if (updateHandler.hasError())
				handler.setErrorText(updateHandler.getErrorText());
			if (updateHandler.hasInfo())
				handler.setInfoText(updateHandler.getInfoText());
		}
		updateHandler = handler;
	}
	protected IUpdateHandler<Model> getUpdateHandler() {
		return updateHandler;
	}
	protected IAppContext appContext;

	public ModelElement() {
		appContext = AppContext.getInstance();
	}

	@Override
	public String toString() {
		// Uses reflective dumping of every field only when view tracing is enabled, because that
		// output can be large.
		if (AppContext.logger().isViewTraceEnabled()) {
			return ToStringBuilder.reflectionToString(this);
		}
		return super.toString() + "[" + getDisplayName() + "]";
	}

	@Override
	public Object clone() {
		// Object.clone is shallow, so the copy shares the same update handler and app context as
		// the original.
		try {
			return super.clone();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean isLoadComplete() {
		return updateHandler != null ? updateHandler.isLoadComplete() : true;
	}

	@Override
	public void resetFailedDownloads() {
		if (updateHandler != null) {
			updateHandler.resetFailedDownloads();
		}
	}

	@Override
	public boolean retryFailedDownloads() {
		return updateHandler != null ? updateHandler.retryFailedDownloads() : false;
	}

	@Override
	public boolean isCompletelyLoaded() {
		return updateHandler != null ? updateHandler.isCompletelyLoaded() : true;
	}

	@Override
	public int getLoadProgress() {
		return updateHandler != null ? updateHandler.getLoadProgress() : -1;
	}

	@Override
	public int getLoadSize() {
		return getDataSize();
	}

	public int getDataSize() {
		return updateHandler != null ? updateHandler.getLoadSize() : -1;
	}

	@Override
	public String getErrorText() {
		return updateHandler != null ? updateHandler.getErrorText() : "";
	}

	@Override
	public boolean hasError() {
		return updateHandler != null ? updateHandler.hasError() : false;
	}

	@Override
	public String getInfoText() {
		return updateHandler != null ? updateHandler.getInfoText() : "";
	}

	@Override
	public boolean hasInfo() {
		return updateHandler != null ? updateHandler.hasInfo() : false;
	}

	@Override
	public synchronized void terminate() {
		if (updateHandler != null) {
			updateHandler.terminate();
		}
		isTerminated = true;
	}

	@Override
	public void activateUpdate() {
		if (updateHandler != null) {
			updateHandler.activateUpdate();
		}
	}

	@Override
	public void deactivateUpdate() {
		if (updateHandler != null) {
			updateHandler.deactivateUpdate();
		}
	}

	boolean isInitialized = false;
	/**
	 * Starts midway through the int range, so elements that were never given an order sort after
	 * those that were.
	 */
	int order = Integer.MAX_VALUE / 2;

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Unlike preload, this also marks the element initialized.
	 */
	public void init(int order) {
		isInitialized = true;
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	protected void setOrder(int order) {
		this.order = order;
	}

	@Override
	public void runUpdate() {
		if (updateHandler != null) {
			updateHandler.runUpdate();
		}
	}

	public void preload(int order) {
		this.order = order;
	}

	@Override
	public void addModelListener(IModelListener<Model> listener) {
		if (updateHandler != null) {
			updateHandler.addModelListener(listener);
		}
	}

	@Override
	public void removeModelListener(IModelListener<Model> listener) {
		if (updateHandler != null) {
			updateHandler.removeModelListener(listener);
		}
	}
	
	/**
	 * Lazily installs a NotifyUpdateHandler for this element. A warning is logged because in that
	 * case the subclass set no handler of its own.
	 */
	@SuppressWarnings("unchecked")
	public IUpdateHandler<Model> getSetterHandler() {
		if (updateHandler != null) {
			return updateHandler;
		}
		
		logWarning("no handler is set, creating notification handler");
		updateHandler = new NotifyUpdateHandler<Model>((Model)this);
		return updateHandler;
	}

	@Override
	public void setErrorText(String errorText) {
		getSetterHandler().setErrorText(errorText);
	}

	@Override
	public void setInfoText(String message) {
		getSetterHandler().setInfoText(message);
	}

	@Override
	public boolean isUpdateActive() {
		return updateHandler != null ? updateHandler.isUpdateActive() : false;
	}

	/**
	 * With a handler present, the handler's state wins and the local flag set by terminate is
	 * ignored.
	 */
	@Override
	public boolean isTerminated() {
		if (updateHandler != null) {
			return updateHandler.isTerminated();
		}
		synchronized (this) {
			return isTerminated;
		}
	}

	@Override
	public int getUpdateInterval() {
		return updateHandler != null ? updateHandler.getUpdateInterval() : -1;
	}

	@Override
	public void setUpdateInterval(int updateInterval) {
		getSetterHandler().setUpdateInterval(updateInterval);
	}

	@Override
	public void restartUpdateInterval(int updateInterval) {
		getSetterHandler().restartUpdateInterval(updateInterval);
	}

	@Override
	public void dispatchUpdate(int updateType, Runnable updater) {
		getSetterHandler().dispatchUpdate(updateType, updater);
	}

	@Override
	public void dispatchUpdate(int updateType) {
		getSetterHandler().dispatchUpdate(updateType);
	}

	@Override
	public void dispatchWarning(String message, Throwable error) {
		getSetterHandler().dispatchWarning(message, error);
	}

	@Override
	public void dispatchFailure(String message, Throwable error) {
		getSetterHandler().dispatchFailure(message, error);
	}

	@Override
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo, Runnable updater) {
		getSetterHandler().dispatchUpdate(updateInfo, updater);
	}

	@Override
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo) {
		getSetterHandler().dispatchUpdate(updateInfo);
	}

	/**
	 * Strips every occurrence of the three suffixes from the simple class name, for example
	 * NewsWidgetModel becomes News.
	 */
	public String getDisplayName() {
		String name = getClass().getSimpleName();
		return name.replaceAll("(Widget|Model|Item)", "");
	}

	/**
	 * An element counts as finished both when it loaded fully and when it failed.
	 */
	public boolean isLoadingElementsFinished() {
		return isLoadComplete() || hasError();
	}

	protected volatile boolean isLoadingChildrenFinished = false;
	
	/**
	 * Only elements that have a handler report load info, so handler-less elements stay out of the
	 * list.
	 */
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		if (getUpdateHandler() != null) {
			loadingList.add(new ModelLoadInfo(this));
		}
	}

	@Override
	public void markAccessed() {
		if (updateHandler != null) {
			updateHandler.markAccessed();
		}
	}
}
