/*
 * Presents a still image item. Once the model has finished loading, the first view update creates
 * an image view and asks it to decode the media file at full-screen pixel size. A weakly held
 * listener reports success or failure back through presenterState.onPrepared, so a transition
 * waits for decoding to finish. Play time is counted from start to stop and reported through the
 * playlist presenter when reporting is enabled.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.util.TimeCounter;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotoItemPresenter extends PlaylistItemPresenter<PhotoItem> implements ISizeable {


    /**
     * Created once, by the first update after the model finishes loading, and released in destroy.
     */
    private IFileImageView view = null;
    int displayWidth = 0;
    int displayHeight = 0;
    TimeCounter playCounter = new TimeCounter(2000);

    public PhotoItemPresenter(PlaylistPresenter playlistPresenter) {
        super(playlistPresenter);

    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends PhotoItem> updateInfo) {
        // A model that is not yet loaded skips creation, and a later update retries; the null
        // check keeps it to one view.
        if (view == null && getModel().isLoadComplete()) {
            view = Platform.UI.createFileImageView(getPresenterView());
            view.setDimensions(-1, -1);
            view.setKeepAspectRatio(true);
            getPresenterView().addView(view);


            PhotoItem model = getModel();
            File media = model.getMedia();
            // The decode size comes from the full-screen pixel rect, not from the values stored by
            // setSize.
            Rect screenRect = getFullScreenPixelRect();
            view.setImageLoadListener(new PhotoLoadListener(this));
            view.loadImage(media.getAbsolutePath(), screenRect.width(), screenRect.height(), true);
        }

    }

    @Override
    public void setSize(int w, int h) {
        // Non-positive sizes are ignored; other values are floored at 16, so setSize(8, 300)
        // stores 16x300.
        if (((displayWidth != w) || (displayHeight != h)) && w > 0 && h > 0) {
            displayWidth = Math.max(w, 16);
            displayHeight = Math.max(h, 16);
        }
    }

    /**
     * Holds the presenter through a WeakReference so a pending image load does not keep it
     * reachable. Each callback ends with reset, which drops the reference, so any later callback
     * does nothing.
     */
    static class PhotoLoadListener implements IFileImageView.IImageLoadListener {
        WeakReference<PhotoItemPresenter> widgetRef;

        PhotoLoadListener(PhotoItemPresenter widget) {
            widgetRef = new WeakReference<>(widget);
        }


        @Override
        public void onSuccess(IFileImageView view) {

            PhotoItemPresenter widget = null;
            if (widgetRef != null) {
                widget = widgetRef.get();
            }
            if (widget != null) {
                // Error state is cleared on the view and on the model before preparation is
                // signalled.
                widget.clearViewError();
                PhotoItem model = widget.getModel();
                if (model != null) {
                    model.setErrorText(null);
                }
                widget.setViewError(null);
                widget.presenterState.onPrepared();
            }
            reset();
        }

        @Override
        public void onFailure(IFileImageView view, String error) {
            PhotoItemPresenter widget = widgetRef != null ? widgetRef.get() : null;
            if (widget != null) {
                // A failed decode discards the counted play, records an error naming the item and
                // the decoder's message, and still signals preparation so the transition does not
                // stall.
                widget.playCounter.reset();
                widget.setViewError(widget.getModel().getDisplayName() + ": could not decode image (" + error + ")");
                widget.presenterState.onPrepared();
            }
            reset();
        }

        public void reset() {
            if (widgetRef != null) {
                widgetRef.clear();
            }
            widgetRef = null;

        }
    }


    @Override
    public void start() {
        if (!isStarted()) {
            if (isLogDebug()) {
                if (getModel() != null) {
                    logDebug("starting " + getModel().getMedia());
                } else {
                    logWarning("not initialized on start");
                }
            }
            playCounter.reset();
            // An item already in error starts no counter, so reportPlayEnd finds no play and
            // reports nothing.
            if (!hasError()) {
                playCounter.start();
            }
            super.start();
        }
    }

    @Override
    public void stop() {
        if (isStarted()) {
            reportPlayEnd();
            super.stop();
        }

    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener listener, TransitionType transitionType) {
        // Nothing is signalled here; the listener is stored and fired when the load listener calls
        // presenterState.onPrepared.
        presenterState.setOnPreparedListener(listener);
    }

    @Override
    public void destroy() {
        // The base teardown runs first, then the view is destroyed and detached from its parent.
        super.destroy();
        if (view != null) {
            view.destroy();
            view.removeFromParent();
            view = null;
        } else {
            logDebug("photo item destroy(): no view to destroy");
        }
    }

    private void reportPlayEnd() {
        playCounter.end();
        PlaylistItem<?> model = getModel();
        // Same conditions as a composite item's report; counted plays that are not reported are
        // only logged.
        if (isPlayReportEnabled() && playCounter.getCount() > 0 && playlistPresenter != null && model != null && model.collectStatistics) {
            logDebug("report play end " + playCounter.getCount() + " " + playCounter.getTotalTime());
            playlistPresenter.reportPlay(model.getPlaylistKey(), model.getCreativeKey(), playCounter.getTotalTime(), playCounter.getCount());
        } else if (playCounter.getCount() > 0) {
            logDebug("skip report play end (reporting disabled) " + playCounter.getCount() + " " + playCounter.getTotalTime());
        }
        playCounter.reset();
    }

    /**
     * Returns the live counter that start, stop and decode failure change.
     */
    public TimeCounter getPlayerCounter() {
        return playCounter;
    }
}
