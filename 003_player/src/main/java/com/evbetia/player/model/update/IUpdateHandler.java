package com.evbetia.player.model.update;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

import java.util.List;

/**
 * Defines the the handler responsible for regularly updating a domain model.
 *
 * @param <Model> type of the updated model element
 */
public interface IUpdateHandler<Model extends ModelElement<?>> {

    public static class ListDownloadRetry {
        /**
         * This is a three-state cache. null means not checked yet, and true means a child failed
         * last time: both cause the children to be checked again. false skips all child calls
         * until resetFailedDownloads.
         */
        private volatile Boolean hasFailedDownloads = null;
        protected volatile boolean isLoadChildrenComplete = false;

        public void resetFailedDownloads(List<? extends IUpdateHandler<?>> childHandlers) {
            hasFailedDownloads = null;
            if (null != childHandlers) {
                for (IUpdateHandler<?> handler : childHandlers) {
                    handler.resetFailedDownloads();
                }
            }
        }

        /**
         * Every child is asked to retry, even after one has already reported a failure.
         */
        public boolean retryFailedDownloads(List<? extends IUpdateHandler<?>> childHandlers) {
            Boolean failed = hasFailedDownloads;
            if (failed == null || failed) {
                boolean hasFailedChildren = false;
                if (null != childHandlers) {
                    for (IUpdateHandler<?> handler : childHandlers) {
                        // The child call comes first, so || cannot short-circuit past it.
                        hasFailedChildren = handler.retryFailedDownloads() || hasFailedChildren;
                    }
                }
                hasFailedDownloads = hasFailedChildren;
                failed = hasFailedChildren;
            }
            return failed;
        }

        /**
         * Once all children are complete, the result sticks and children are not queried again. A
         * null list counts as complete.
         */
        public boolean isLoadChildrenComplete(List<? extends IUpdateHandler<?>> childHandlers) {
            if (!isLoadChildrenComplete) {
                boolean isLoadComplete = true;
                if (null != childHandlers) {
                    for (IUpdateHandler<?> handler : childHandlers) {
                        // The check stops at the first child that is not completely loaded.
                        if (!handler.isCompletelyLoaded()) {
                            isLoadComplete = false;
                            break;
                        }
                    }
                }
                isLoadChildrenComplete = isLoadComplete;
            }
            return isLoadChildrenComplete;
        }

    }

    public boolean isLoadComplete();

    public boolean isCompletelyLoaded();

    public boolean hasError();

    public String getErrorText();

    public void setErrorText(String text);

    public boolean hasInfo();

    public String getInfoText();

    public void setInfoText(String warningMessage);

    public int getLoadProgress();

    public int getLoadSize();

    public boolean isUpdateActive();

    public boolean isTerminated();

    public int getUpdateInterval();

    public void setUpdateInterval(int interval);

    public void restartUpdateInterval(int interval);

    public void terminate();

    /**
     * Activates the update. Therefore, the update will run periodically based on the
     * {@link #getUpdateInterval() update interval}.
     */
    public void activateUpdate();

    /**
     * Deactivates the update. A running update will be stopped and the update
     * will not be rescheduled.
     */
    public void deactivateUpdate();

    /**
     * Run the update immediately.
     */
    public void runUpdate();

    public void addModelListener(IModelListener<Model> listener);

    public void removeModelListener(IModelListener<Model> listener);

    public void markAccessed();

    public void dispatchUpdate(int value, Runnable action);

    public void dispatchUpdate(int value);

    public void dispatchWarning(String message, Throwable t);

    public void dispatchFailure(String message, Throwable t);

    public void dispatchUpdate(final ModelUpdateInfo<Model> updateInfo, Runnable updateAction);

    public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo);

    /**
     * Check for forced redownload due to failed asset or bad model update and ensures download.
     *
     * @return <code>true</code> when download has been initiate or file has already been
     * downloaded (invalid), <code>false</code> when everything is valid.
     */
    public boolean retryFailedDownloads();

    public void resetFailedDownloads();

}
