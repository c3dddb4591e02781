/*
 * Plays a playlist model in a view, showing one item presenter at a time and crossfading between
 * items. The model arrives through updateItemView, which builds a PlaylistRotator; start then runs
 * playNextItem, which asks the rotator for the next item and builds that item's presenter and
 * view. It then hands the old and new presenters to a transition, and onTransitionEnd destroys the
 * old presenter, starts the new one and posts the next playNextItem after the item's duration. The
 * shared flags pendingUpdate and transitionStarted defer model reloads and out-of-band trigger
 * items until a running transition ends. Finish and play listeners are told about item and round
 * ends and can stop playback by returning false.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.PlaylistItemTrigger;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.PlaylistItemRotator;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.PlaylistRotator;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionConfiguration;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.ISizeable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PlaylistPresenter extends ModelPresenterBase<PlaylistModel> implements IPlaylistPresenter, ISizeable {

    ScreenPresenter screenPresenter;

    List<OnPlaylistFinishListener> onPlaylistFinishListeners;
    List<IPlayListener> playListeners;

    /**
     * Created anew in each startPlay and dropped in stopPlay, so it exists only while playing.
     */
    IPresenterTransition itemTransition;
    /**
     * Rebuilt from the model by updateFromModel and set to null by stopPlay; getNextItem
     * dereferences it, so a start after stopPlay relies on updateFromModel having built a new
     * rotator first, as updateItemView does.
     */
    PlaylistRotator playlistRotator;

    /**
     * The presenter whose view is the newest child of the presenter view; onTransitionEnd ignores
     * any transition whose target is no longer this presenter.
     */
    PlaylistItemPresenter<? extends PlaylistItem<?>> currentPresenter = null;
    PlaylistItem<?> currentItem = null;
    /**
     * Wall-clock millis when the current item's transition began; 0 means no play time is being
     * measured, and getNextItem resets it to 0 after adding the elapsed time to the rotator.
     */
    long playStartTime = 0;
    String startPlaylistKey = null;
    IAppContext appContext;

    /**
     * Set when a new model arrives during playback; the reload then waits in onTransitionEnd until
     * the running transition ends.
     */
    boolean pendingUpdate = false;
    /**
     * True from the moment playNextItem invokes a transition until onTransitionEnd runs; while
     * set, manual slide switching and immediate trigger scheduling are skipped.
     */
    boolean transitionStarted = false;
    int width = 0;
    int height = 0;

    boolean isFirstLoad = true;
    /**
     * Both overrides default to -1, and only values above 0 take effect, so 0 or a missing key
     * leaves the item and transition durations as computed.
     */
    long overrideDuration = -1;
    long overrideTransitionDuration = -1;

    public PlaylistPresenter(ScreenPresenter screenPresenter) {
        this.appContext = AppContext.getInstance();
        this.screenPresenter = screenPresenter;
        overrideDuration = appContext.getSharedStore().getEnvConf().getLong("overridePlaylistItemDuration", -1L);
        overrideTransitionDuration = appContext.getSharedStore().getEnvConf().getLong("overridePlaylistTransitionDuration", -1L);
    }

    @Override
    public void setSize(int width, int height) {
        // Forwarded only on a real change; presenters created later get the stored size in
        // playNextItem instead.
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            if (this.currentPresenter instanceof ISizeable) {
                ((ISizeable)currentPresenter).setSize(width, height);
            }
        }
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends PlaylistModel> udpateInfo) {

        if (isLogDebug()) logDebug("updateItemView");

        // Acts only on a completed load of a model object that differs from the previous one, and
        // not while a reload is already pending.
        if (udpateInfo.hasUpdateType(ModelUpdateInfo.LOAD_COMPLETE) && !pendingUpdate &&
                getModel() != getOldModel()) {

            boolean wasPlaying = isStarted();
            boolean wasLoaded = (playlistRotator != null);

            // While playing with a rotator already built, any queued next-item callback is
            // cancelled so the old rotator cannot advance before the reload.
            if (wasLoaded && wasPlaying) {
                if (wasPlaying) {

                    // schedule to load model
                    clearSchedule();
                    pendingUpdate = true;

                    // model can be updated immediately if playlist is not in transition,
                    // otherwise wait for playlist to finish transition
                    if (!transitionStarted) {
                        if (isLogTrace()) logTrace("updateItemView: playlist not in transition, start update immediately");
                        // Rebuilds the rotator and plays its first item at once; the outgoing
                        // presenter is crossfaded out by the normal transition.
                        updateFromModelAndPlay();
                    } else {
                        if (isLogTrace()) logTrace("updateItemView: playlist is in transition, will reload on transition end");
                    }

                } else {
                    stop();
                    updateFromModel();
                }
            } else {
                // With no previous rotator, or when not playing, stop is a no-op unless started,
                // and the fresh rotator is built before an optional resume seek.
                stop();
                updateFromModel();

                // Resume positions the new rotator at the last playlist and item recorded by
                // playNextItem through setRecentPlaylistItem.
                if (appContext.getSharedStore().isResumePlaylist()) {
                    if (getModel().getRecentPlaylistKey() != null) {
                        String resumePlaylistKey = getModel().getRecentPlaylistKey();
                        String resumeItemKey = getModel().getRecentPlaylistItemKey();
                        playlistRotator.seekTo(resumePlaylistKey, resumeItemKey);
                    }
                }

                // stop above cleared the started flag, so start runs startPlay again and plays
                // from the new rotator.
                if (wasPlaying) {
                    start();
                }
            }
        }

    }


    /**
     * Clears pendingUpdate because the rotator now matches the current model.
     */
    private void updateFromModel() {
        playlistRotator = new PlaylistRotator(getModel());
        pendingUpdate = false;
    }

    private void updateFromModelAndPlay() {
        updateFromModel();
        playNextItem();
    }

    @Override
    public void start() {
        // Guarded so repeated start calls do not create a second transition or restart the play
        // status.
        if (!isStarted()) {
            super.start();
            startPlay();
        }
    }

    @Override
    public void stop() {
        // stopPlay runs before super.stop while the presenter still counts as started.
        if (isStarted()) {
            stopPlay();
            super.stop();
        }
    }

    protected void startPlay() {
        itemTransition = Platform.UI.createPresenterTransition(getScreenColor());
        // Play index (0, -1) and round count 0 mark that nothing from the playlist has been shown
        // yet.
        appContext.getPlayerStatus().setPlayItemIndex(0, -1);
        appContext.getPlayerStatus().setPlayRoundCount(0);
        // A model with no main items starts without scheduling anything, so nothing plays until a
        // trigger or a new model arrives.
        if (!getModel().getMainPlaylistItems().isEmpty()) {
            if (isLogDebug()) logDebug("startPlay");
            // A delay of 0 runs playNextItem synchronously inside this call.
            scheduleNextItemIn(0);
        }
    }

    protected void stopPlay() {

        // Removes every child view, including one still fading out, before the presenters are torn
        // down.
        if (getPresenterView() != null) {
            getPresenterView().removeAllViews();
        }

        clearSchedule();
        destroyCurrentPresenter();
        currentItem = null;

        if (isLogDebug()) logDebug("stopPlay");

        if (itemTransition != null) {
            itemTransition.reset();
            itemTransition = null;
        }

        if (playlistRotator != null) {
            playlistRotator.reset();
            playlistRotator = null;
        }

        playStartTime = 0;
    }

    private void destroyCurrentPresenter() {
        destroyItemPresenter(currentPresenter);
        currentPresenter = null;
    }

    /**
     * Stop, view removal and destroy run in that order; any Throwable is logged and swallowed so a
     * faulty item cannot break the switch to the next one.
     */
    protected void destroyItemPresenter(IModelPresenter<?> itemPresenter) {
        if (itemPresenter != null) {
            if (isLogDebug())
                logDebug("stopping and removing view " + itemPresenter.getClass().getSimpleName() + " " +
                        (itemPresenter.getModel() != null ? itemPresenter.getModel().getDisplayName() : ""));
            try {
                itemPresenter.stop();
                getPresenterView().removeView(itemPresenter.getView());
                itemPresenter.destroy();
            } catch (Throwable t) {
                logError("error destroying presenter " + itemPresenter.getClass().getSimpleName(), t);
            }
        }
    }

    public void addOnFinishListener(OnPlaylistFinishListener finishListener) {
        if (onPlaylistFinishListeners == null) {
            onPlaylistFinishListeners = new ArrayList<>(1);
        }
        onPlaylistFinishListeners.add(finishListener);
    }

    public void removeOnFinishListener(OnPlaylistFinishListener finishListener) {
        if (onPlaylistFinishListeners != null) {
            onPlaylistFinishListeners.remove(finishListener);
        }
    }

    public void addPlayListener(IPlayListener playListener) {
        if (playListeners == null) {
            playListeners = new ArrayList<>(1);
        }
        playListeners.add(playListener);
    }

    public void removePlayListener(IPlayListener playListener) {
        if (playListeners != null) {
            playListeners.remove(playListener);
        }
    }

    /**
     * Every finish listener is asked even after one returns false, and any false stops playback;
     * the play round count is incremented whether or not playback continues.
     */
    protected boolean onPlaylistEnd() {
        boolean continuePlay = true;
        if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) {
            for (OnPlaylistFinishListener finishListener : onPlaylistFinishListeners) {
                if (!finishListener.onPlaylistFinish(this)) {
                    continuePlay = false;
                }
            }
        }
        if (playListeners != null && !playListeners.isEmpty()) {
            for (IPlayListener playListener : playListeners) {
                playListener.onPlayListRoundComplete(this);
            }
        }

        appContext.getPlayerStatus().incrementPlayRoundCount();

        return continuePlay;
    }

    /**
     * Fires the pending trigger's end event once, when the item that just finished is the
     * trigger's own item; setFinishedPlay(true) blocks a second firing.
     */
    protected boolean onItemEnd() {

        PlaylistItemTrigger trigger = playlistRotator.getPlaylistItemTrigger();
        if((trigger != null) && (trigger.isTriggered()) && (!trigger.isFinishedPlay()) &&
            (currentItem == trigger.getPlaylistItem())) {
            trigger.setFinishedPlay(true);
            EventsHandler.getInstance().onTrigger(trigger);
        }

        boolean continuePlay = true;
        if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) {
            for (OnPlaylistFinishListener finishListener : onPlaylistFinishListeners) {
                if (!finishListener.onPlaylistItemFinish(this)) {
                    continuePlay = false;
                }
            }
        }
        if (playListeners != null && !playListeners.isEmpty()) {
            for (IPlayListener playListener : playListeners) {
                playListener.onItemCompleting(screenPresenter, this, currentPresenter);
            }
        }
        return continuePlay;
    }

    /**
     * End events fire only when an item was playing and a different one follows, so replaying the
     * same item or starting from nothing reports no end; the round-end handlers run only if no
     * item-end listener vetoed.
     */
    protected boolean onNextItem(PlaylistItem<?> nextItem) {
        boolean doContinue = true;
        if (currentItem != null && (nextItem != currentItem)) {
            doContinue = onItemEnd();
            if (playlistRotator.isRoundFinished()) {
                if (doContinue) {
                    doContinue = onPlaylistEnd();
                }
            }
        }
        return doContinue;
    }

    protected PlaylistItem<?> getNextItem() {

        long playDuration;

        // Adds the finished item's play time to the rotator before it advances, so its timeslot
        // bookkeeping reflects actual on-screen time.
        if (playStartTime > 0 && playlistRotator.getItemRotator() != null) {
            playDuration = System.currentTimeMillis() - playStartTime;
            playlistRotator.addPlayTime(playDuration, playlistRotator.getItemRotator());
            playStartTime = 0;
            updateDebugRotatorStatus();
        }

        playlistRotator.nextItem();
        PlaylistItem<?> nextItem = playlistRotator.getItem();

        // get next item, skip incomplete items if requested
        if (appContext.getSharedStore().isSkipIncompleteSlides()) {

            PlaylistItem<?> nextFirstItem = nextItem;

            while (nextItem != null && !nextItem.isCompletelyLoaded()) {
                showIncompleteNotification(nextItem);
                playlistRotator.nextItem();
                nextItem = playlistRotator.getItem();
                if (nextItem == nextFirstItem) {
                    break;
                }
            }

            // if no complete item is found, stay at current item ...
            if (nextItem != null && !nextItem.isCompletelyLoaded()) {
                // if we skip incompleate slides, we should also retry all the failed items that are
                // not yet fully loaded
                if (!appContext.getSharedStore().isRetryFailedDownloads() &&
                    !appContext.getSharedStore().isWorkingOffline() &&
                    nextItem.isLoadingElementsFinished()) {
                    nextItem.retryFailedDownloads();
                }
                nextItem = currentItem;
            }
        }

        // A new item updates the last-change time and the status indices, with (0, -1) when the
        // rotator has no item rotator.
        if (nextItem != currentItem) {
            appContext.getPlayerStatus().setPlayItemLastChangeTime(System.currentTimeMillis());
            PlaylistItemRotator itemRotator = playlistRotator.getItemRotator();
            if (itemRotator != null) {
                appContext.getPlayerStatus().setPlayItemIndex(itemRotator.getPlaylistIndex(), itemRotator.getItemIndex());
            } else {
                appContext.getPlayerStatus().setPlayItemIndex(0, -1);
            }
        } else {
            // evaluate current item if it is allowed to play ...
            if (nextItem != null && !nextItem.isAllowedToPlay()) {
                nextItem = null;
            }
        }

        return nextItem;
    }

    private void showIncompleteNotification(PlaylistItem<?> item) {

        // The message is built when debug logging is on or notifications are enabled, but only
        // shown on screen in the second case.
        if (isLogDebug() || appContext.getSharedStore().isSkipIncompleteSlidesNofity()) {

            StringBuilder notification = new StringBuilder();
            notification.append("Skipping incomplete item ");
            notification.append(item.getDisplayName());

            // An item error text replaces the per-element counts; otherwise the message gives
            // complete elements over all elements, for example "loaded 3/5, 1 errors: [...]" when
            // one of five failed and one is still loading.
            String itemError = item.getErrorText();
            if (!StringUtils.isEmpty(itemError)) {
                notification.append(" - item error ");
                notification.append(itemError);
            } else {
                List<ModelLoadInfo> loadingList = new ArrayList<>();
                item.getLoadingElements(loadingList);

                int totalCount = 0;
                int completeCount = 0;
                int errorCount = 0;
                List<String> errorInfo = new ArrayList<String>();

                for (ModelLoadInfo loadInfo : loadingList) {
                    totalCount++;
                    ModelLoadInfo.ModelLoadStatus status = loadInfo.getStatus();
                    switch (status) {
                        case COMPLETE:
                            completeCount++;
                            break;
                        case ERROR:
                            errorCount++;
                            errorInfo.add(loadInfo.getElement().getDisplayName());
                            break;
                        default:
                            break;
                    }
                }

                notification.append(", loaded ");
                notification.append(completeCount);
                notification.append("/");
                notification.append(totalCount);

                if (errorCount > 0) {
                    notification.append(", ");
                    notification.append(errorCount);
                    notification.append(" errors: ");
                    notification.append(errorInfo.toString());
                }
            }
            String notificationText = notification.toString();
            logDebug(notificationText);

            if (appContext.getSharedStore().isSkipIncompleteSlidesNofity()) {
                showNotification(notificationText);
            }
        }
    }

    /**
     * Builds the debug rotator table; reference times are whole minutes by integer division, so
     * 150000 ms shows as 2m.
     */
    private void updateDebugRotatorStatus() {
        if (isLogDebug()) {
            DecimalFormat dc = new DecimalFormat("0.000");
            StringBuffer rotatorLog = new StringBuffer();
            rotatorLog.append("\nPL Rotator ");
            rotatorLog.append(" (ref " + (playlistRotator.getTotalChannelTime() / 60000) + "m)");
            rotatorLog.append(" slot: " + "1.000");
            rotatorLog.append(", played: ");
            rotatorLog.append(PlayerStatus.formatDurationTime(playlistRotator.getTotalPlayTime()));
            rotatorLog.append("\n");

            int i=0;

            for (PlaylistItemRotator itemRotator : playlistRotator.getRotatorItems()) {
                // Row 0 is labelled main; later rows are labelled "ad" plus their index, padded to
                // 15 characters so the columns line up.
                rotatorLog.append((i == 0 ? "         main " : StringUtils.rightPad("         ad " + i, 15)));
                rotatorLog.append(" (ref " + (itemRotator.getChannelTime() / 60000) + "m)");
                rotatorLog.append(" slot: " + dc.format(itemRotator.getChannelTimeSlot()));
                rotatorLog.append(", played: " + PlayerStatus.formatDurationTime(itemRotator.getTotalTime()));
                rotatorLog.append(itemRotator.isTimeslotUnderrun(playlistRotator.getTotalPlayTime()) ?" (underrun)" : "");
                rotatorLog.append("\n");
                i++;
            }
            appContext.getPlayerStatus().setRotatorStatus(rotatorLog.toString());
        }
    }

    // play slide when the handler is called (use this for slide switching)
    private void clearSchedule() {
        // Needs a presenter view; it removes only this single Runnable instance, so a queued
        // next-item callback is cancelled wherever it was posted.
        getPresenterView().removeCallbacks(nextPlayInvoker);
    }
    /**
     * A single shared instance, so removeCallbacks in clearSchedule can find what postDelayed
     * queued.
     */
    private Runnable nextPlayInvoker = new Runnable() {
        @Override
        public void run() {
            playNextItem();
        }
    };

    /**
     * Clears any queued callback first, so at most one next-item call is pending; a delay of 0
     * calls playNextItem synchronously, any other delay posts it.
     */
    protected void scheduleNextItemIn(long delayMs) {
        clearSchedule();
        if (isStarted()) {
            if (delayMs != 0) {
                getPresenterView().postDelayed(nextPlayInvoker, delayMs);
            } else {
                nextPlayInvoker.run();
            }
        }
    }

    /**
     * Item duration is multiplied by 1000, so it is treated as seconds; the subtracted value is
     * the transition time already spent showing the item.
     */
    protected void scheduleNextItem(long substractDuration) {

        // Without a current item the default is 3000 ms, and a rotator breakpoint interval above 0
        // caps the duration.
        long duration = currentItem != null ? currentItem.duration * 1000 : 3000;

        if (playlistRotator.getBreakpointInterval() > 0 && duration > playlistRotator.getBreakpointInterval()) {
            duration = playlistRotator.getBreakpointInterval();
        }

        if (duration < 3000) {
            logWarning("duration '" + duration + "' is less than 3s, setting to 3s, playlist item " + currentItem.getKey());
            duration = 3000;
        }

        // Removes the transition time plus 50 ms; for example, a 10 s item with a 500 ms
        // transition and no breakpoint is scheduled after 10000 - 550 = 9450 ms.
        duration -= substractDuration + 50;

        // An override replaces the computed value outright and skips the 1 s floor below.
        if (overrideDuration > 0) {
            duration = overrideDuration;
        }

        // Example: a 3 s item after a 2500 ms transition gives 3000 - 2550 = 450 ms, which is
        // raised to 1000 ms.
        if (duration < 1000 && overrideDuration <= 0) {
            logWarning("actual duration '" + duration + "' is less than 1s, setting to 1s, playlist item " + currentItem.getKey());
            duration = 1000;
        }
        scheduleNextItemIn(duration);
    }

    /**
     * Returns true only when currentItem should get a new presenter; every false path has already
     * stopped playback or queued a retry.
     */
    protected boolean assignNextItem() {

        PlaylistItem<?> nextItem = getNextItem();

        // A false from onNextItem means a listener asked to stop, so playback ends and currentItem
        // is cleared.
        if (!onNextItem(nextItem)) {
            if (isLogDebug()) logDebug("playNextItem: stop requested by item end handler");
            stop();
            currentItem = null;
            return false;
        } else if (nextItem == currentItem) {
            // A video item repeated by the rotator gets a fresh presenter and plays again; any
            // other repeated item keeps its presenter and is checked again in 10 s.
            if (nextItem instanceof VideoItem) { // a repeated video item is played again
                return true;
            } else {
                scheduleNextItemIn(10000); // check again after 10 s
                return false;
            }
        } else if (nextItem == null) {
            // No playable item, so the screen is cleared and the rotator is asked again in 10 s.
            destroyCurrentPresenter();
            currentItem = null;
            scheduleNextItemIn(10000); // check again after 10 s
            return false;
        } else {
            currentItem = nextItem;
            return true;
        }

    }

    protected void playNextItem() {

        // A callback queued before stop can still fire, and this check makes it do nothing.
        if (!isStarted()) {
            if (isLogTrace()) logTrace("playNextItem: playlist is stopped, skip");
            return;
        }
        appContext.getPlayerStatus().updateLastPlayingTime();

        boolean isLogDebug = isLogDebug();

        if (!assignNextItem()) {
            if (isLogDebug) logDebug("playNextItem: no next item to play");
            return;
        }


        if (currentItem != null) {
            // Records the playing position so a later model reload can resume here when resuming
            // is enabled.
            getModel().setRecentPlaylistItem(currentItem.getPlaylistKey(), currentItem.getKey());
        }

        if (isLogDebug()) logDebug("playNextItem: creating next presenter");

        // The outgoing presenter stays alive through the transition and is destroyed in
        // onTransitionEnd.
        PlaylistItemPresenter<?> oldPresenter = currentPresenter;

        currentPresenter = createPresenter(currentItem);

        // New presenters get the stored size here, because setSize forwards only changes.
        if (currentPresenter instanceof ISizeable) {
            ((ISizeable)currentPresenter).setSize(width, height);
        }

        IRegionView itemView;

        try {
            itemView = (IRegionView)currentPresenter.createModelView(getPresenterView(), currentItem);
        } catch (Exception ex) {
            logError("error creating view for " + currentItem.getType() + " item, creating error view", ex);
            // A view creation failure is replaced by an error presenter showing the exception
            // message, so the playlist keeps advancing; creating the error view itself is not
            // guarded.
            currentPresenter = new ErrorItemPresenter(this, ex.getMessage());
            itemView = (IRegionView)currentPresenter.createModelView(getPresenterView(), currentItem);
        }

        // new view starts hidden, the transition fades it in
        itemView.setAlpha(0);

        // give the view a background if it has none
        if (itemView.getBackground() == null) {
            Platform.UI.setTransitionBackgound(itemView, getScreenColor());
        }

        getPresenterView().addView(itemView);



        if (isLogDebug()) logDebug("playNextItem: starting transition");

        // Play time is counted from the start of the transition, so getNextItem includes the
        // fade-in in the item's play time.
        playStartTime = System.currentTimeMillis();
        transitionStarted = true;

        ITransitionConfiguration transition;
        // A transition override of 0 or less keeps the default transition duration.
        if (overrideTransitionDuration <= 0) {
            transition = itemTransition.createDefaultConfiguration();
        } else {
            transition = itemTransition.createDefaultConfiguration(overrideTransitionDuration);
        }

        if (playListeners != null && !playListeners.isEmpty()) {
            for (IPlayListener playListener : playListeners) {
                playListener.onItemStarting(screenPresenter, this, currentPresenter);
            }
        }

        // The transition receives the old and new presenters and reports back through
        // transitionEndListener.
        itemTransition.invoke(getPresenterView(), transitionEndListener, transition, oldPresenter, currentPresenter);
    }


    protected ITransitionEndListener transitionEndListener = new ITransitionEndListener() {
        @Override
        public void onTransitionEnd(IModelPresenter<?> from, IModelPresenter<?> to, long transitionDuration, boolean toWasStarted) {
            PlaylistPresenter.this.onTransitionEnd(from, to, transitionDuration, toWasStarted);
        }
    };

    protected void onTransitionEnd(IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter, long transitionDuration, boolean toWasStarted) {
        // Ignores stale transitions: playback must still be running and the finished transition
        // must target the current presenter; otherwise only the flag is cleared.
        if (isStarted() && toPresenter == currentPresenter && transitionStarted) {

            transitionStarted = false;

            // if toPresenter is not yet started, start it now, then schedule the next item

            if (fromPresenter != null) {
                if (isLogTrace())
                    logTrace("onAnimationEnd - hide old view");
                if (fromPresenter.getView() != null) {
                    fromPresenter.getView().setVisible(false);
                }
                // The old presenter is destroyed only now, after the new view fully covers it.
                destroyItemPresenter(fromPresenter);
            }

            // A model that arrived during the transition is loaded now and its first item played;
            // the presenter just faded in is not started and becomes the outgoing presenter of
            // that next transition.
            if (pendingUpdate) {
                updateFromModelAndPlay();
                return;
            }

            if (isLogDebug())
                logDebug("onAnimationEnd - starting next presenter");
            // Some transitions start the target presenter themselves and report that through
            // toWasStarted, so it is not started twice.
            if (!toWasStarted) {
                toPresenter.start();
            }

            if (playListeners != null && !playListeners.isEmpty()) {
                for (IPlayListener playListener : playListeners) {
                    playListener.onItemStarted(screenPresenter, this, currentPresenter);
                }
            }

            // A trigger that is ready and not yet scheduled preempts the normal item duration: the
            // next item is posted 1 s after this item starts, and setScheduled keeps it from being
            // scheduled again.
            final PlaylistItemTrigger playlistItemTrigger = playlistRotator.getPlaylistItemTrigger();
            if((playlistItemTrigger != null) && (playlistItemTrigger.isReadyForPlay()) && (!playlistItemTrigger.isScheduled()) &&
                (getView() != null)) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isLogDebug())
                            logDebug("Scheduling triggered creative " + playlistItemTrigger.getPlaylistItem() +
                                " to be executed in 1000ms");
                        playlistItemTrigger.setScheduled(true);
                        scheduleNextItemIn(1000);
                    }
                });
            } else {
                // The transition duration is subtracted in scheduleNextItem, so fade-in plus
                // display time matches the item's duration.
                scheduleNextItem(transitionDuration);
            }
        } else {
            transitionStarted = false;
            logError("onTransitionEnd: playlsit is not playing, skip");
        }
    }

    @Override
    public void destroy() {

        // Destroys the current presenter after the base class has been torn down.
        super.destroy();

        destroyCurrentPresenter();
    }

    /**
     * Both reportPlay methods forward to the screen presenter with the model's main playlist key
     * prepended, and drop the report when there is no screen presenter or model.
     */
    public void reportPlay(String playlistKey, String compositeCreativeKey, String mediaKey, int w, int h, long duration, int count) {
        PlaylistModel model = getModel();
        if (screenPresenter != null && model != null) {
            screenPresenter.reportPlay(model.getMainPlaylistKey(), playlistKey, compositeCreativeKey, mediaKey, w, h, duration, count);
        }
    }

    public void reportPlay(String playlistKey, String creativeKey, long duration, int count) {
        PlaylistModel model = getModel();
        if (screenPresenter != null && model != null) {
            screenPresenter.reportPlay(model.getMainPlaylistKey(), playlistKey, creativeKey, duration, count);
        }
    }

    /**
     * Item presenters are created by the shared factory with this playlist as their parent.
     */
    public PlaylistItemPresenter<?> createPresenter(PlaylistItem<?> item) {
        return PlaylistItemFactory.instance().createPresenter(this, item);
    }

    /**
     * Both methods return false to stop playback; onPlaylistItemFinish is called after every item
     * change and onPlaylistFinish at the end of each round.
     */
    public interface OnPlaylistFinishListener {
        boolean onPlaylistFinish(PlaylistPresenter playlist);
        boolean onPlaylistItemFinish(PlaylistPresenter playlist);
    }
    @Override
    public void onEvent(PlaylistItemTrigger playlistItemTrigger) {
        // Dropped while no playlist is loaded yet, and while the playing item ignores events.
        PlaylistItem<?> playingItem = currentItem;
        if (playlistRotator != null && (playingItem == null || !Boolean.TRUE.equals(playingItem.ignoreEventsWhilePlaying))) {
            displayOutOfBandCreative(playlistItemTrigger);
        }
    }

    /**
     * A trigger that is not yet completed is kept, so a newer trigger is dropped rather than
     * cutting it short.
     */
    protected void displayOutOfBandCreative(final PlaylistItemTrigger newTrigger) {

        PlaylistItemTrigger existingTrigger = playlistRotator.getPlaylistItemTrigger();

        // keep an existing trigger that is not completed yet
        if((newTrigger != null) && (existingTrigger != null) && (!existingTrigger.isCompleted())) {
            if(isLogDebug()) logDebug("not updating PlaylistItemTrigger in playlist rotator");
        } else {

            // With no trigger in place, or a completed one, the new trigger replaces it in the
            // rotator, which the rotator uses when it picks its next item.
            playlistRotator.setPlaylistItemTrigger(newTrigger);

            // Outside a transition, the trigger item is played right away from a posted callback;
            // during a transition, onTransitionEnd schedules it once the trigger reports ready for
            // play.
            if (!transitionStarted && !newTrigger.isScheduled() && getView() != null) {

                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isLogDebug())
                            logDebug("Scheduling triggered creative " + newTrigger.getPlaylistItem() + " to be executed immediately");
                        newTrigger.setScheduled(true);
                        scheduleNextItemIn(0);
                    }
                });
            } else {
                if(isLogDebug())
                    logDebug("not scheduling playlist item: transitionStarted=" + transitionStarted + ", !newTrigger.isScheduled()=" + !newTrigger.isScheduled());
            }
        }
    }

    /**
     * A 1 ms delay makes scheduleNextItemIn post the call rather than run it inline; the call is
     * ignored while a transition runs.
     */
    public void switchToNextSlide() {
        if (!transitionStarted) {
            scheduleNextItemIn(1);
        }
    }

    public void switchToPrevSlide() {
        if (!transitionStarted) {
        }
    }

    public void pauseSlide() {

    }

    public void resumeSlide() {

    }
}
