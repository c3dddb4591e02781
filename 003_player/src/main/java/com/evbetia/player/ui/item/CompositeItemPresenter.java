/*
 * Presents a composite playlist item by building a RootWidget over two container frames: a root
 * frame that holds the widget's view and an overlay frame added after it. The widget is rebuilt
 * only when the model's player content object changes identity. Start, stop, size, destroy and
 * transition calls are forwarded to the widget when one exists. Without a widget, transitions
 * complete at once or fall back to the base class. A TimeCounter measures play between start and
 * stop, and stop reports the total through the playlist presenter. Media played inside the widget
 * report separately through reportPlay.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.util.TimeCounter;

public class CompositeItemPresenter extends PlaylistItemPresenter<CompositeItem> implements ISizeable {

    RootWidget rootWidget;
    RootWidgetModel rootWidgetModel;
    IContainerView rootFrame;
    IContainerView overlayFrame;
    int width = 0;
    int height = 0;
    /**
     * Holds the play count and total time for one start/stop cycle; it is reset at start and again
     * after stop reports.
     */
    TimeCounter playCounter = new TimeCounter(2000);

    public CompositeItemPresenter(PlaylistPresenter playlistPresenter) {
        super(playlistPresenter);
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends CompositeItem> updateInfo) {
        CompositeItem model = getModel();
        IContainerView presenterView = getPresenterView();
        if (model.playerContent != null) {
            // Compares by reference, so an update carrying the same content instance leaves the
            // current widget untouched.
            if (rootWidgetModel != model.playerContent.contentObject) {

                // Any previous widget is stopped and destroyed and its frames are removed before
                // the replacement is built.
                if (rootWidget != null) {
                    logError("root view expected to be  null, destroying");
                    rootWidget.stop();
                    rootWidget.destroy();
                    presenterView.removeView(rootFrame);
                    presenterView.removeView(overlayFrame);
                    rootWidget = null;
                }
                // Content may be null; the field then records null and no widget is built until a
                // later update brings a non-null object.
                RootWidgetModel content = model.playerContent.contentObject;
                rootWidgetModel = content;
                if (content != null) {

                    rootFrame = Platform.UI.createContainerView(presenterView);
                    rootFrame.setDimensions(-1.0f, -1.0f);
                    overlayFrame = Platform.UI.createContainerView(presenterView);
                    overlayFrame.setDimensions(-1.0f, -1.0f);
                    rootWidget = new RootWidget(this, rootFrame, overlayFrame);
                    rootWidget.setSize(this.width, this.height);
                    // Index 0 puts the widget's view first in the root frame's children.
                    rootFrame.addView(rootWidget.createView(presenterView, content), 0);
                    // The root frame is added before the overlay frame, so the overlay comes later
                    // in the container's child order.
                    presenterView.addView(rootFrame);
                    presenterView.addView(overlayFrame);
                    // start only starts a widget that already exists, so a widget built after the
                    // item started must be started here.
                    if (isStarted()) {
                        rootWidget.start();
                    }
                }
            }
        }
    }

    @Override
    public void setSize(int width, int height) {
        if ((width != this.width) || (height != this.height)) {
            this.width = width;
            this.height = height;
            if (rootWidget != null) {
                rootWidget.setSize(width, height);
            }
        }
    }

    @Override
    public void start() {
        // The counter starts only when a widget exists; an item without content therefore counts
        // no play and stop reports nothing.
        playCounter.reset();
        super.start();
        if (rootWidget != null) {
            rootWidget.start();
            playCounter.start();
        }
    }

    @Override
    public void stop() {
        // The counter is ended before stopping, so the measured time covers the whole play up to
        // this call.
        playCounter.end();
        super.stop();

        if (rootWidget != null) {
            rootWidget.stop();
        }
        PlaylistItem<?> model = getModel();
        // Reports only with reporting enabled, at least one counted play, a playlist presenter, a
        // model and collectStatistics set on that model.
        if (isPlayReportEnabled() && playCounter.getCount() > 0 && playlistPresenter != null && model != null && model.collectStatistics) {
            // report play statistics
            playlistPresenter.reportPlay(model.getPlaylistKey(), model.getCreativeKey(), playCounter.getTotalTime(), playCounter.getCount());
        }
        // Resetting here keeps the next cycle from reporting the same play again.
        playCounter.reset();
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType) {

        if (rootWidget != null) {
            // The widget reports itself as prepared, and this wrapper passes this item presenter
            // to the caller instead; a callback from any other presenter is only logged, so the
            // caller's listener is not called for it.
            rootWidget.prepareTransitionTo(new ITransitionable.OnPrepareListener() {
                @Override
                public void onPrepared(ITransitionable presenter) {
                    if (presenter == rootWidget) {
                        preparedListener.onPrepared(CompositeItemPresenter.this);
                    } else {
                        logWarning("onPrepared: unexpected presenter " + presenter);
                    }
                }
            }, transitionType);
        } else {
            // Without a widget there is nothing to prepare, so the caller is notified at once on
            // the same thread.
            preparedListener.onPrepared(this);
        }
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendListener, TransitionType transitionType) {
        if (rootWidget != null) {
            rootWidget.prepareTransitionFrom(new ITransitionable.OnSuspendListener() {
                @Override
                public void onSuspended(ITransitionable presenter) {
                    if (presenter == rootWidget) {
                        suspendListener.onSuspended(CompositeItemPresenter.this);
                    } else {
                        logWarning("onSuspended: unexpected presenter " + presenter);
                    }
                }
            }, transitionType);
        } else {
            // Same as prepareTransitionTo: with no widget, suspension completes immediately.
            suspendListener.onSuspended(this);
        }
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        if (rootWidget != null) {
            rootWidget.beforeTransitionFrom(transitionType);
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        if (rootWidget != null) {
            rootWidget.beforeTransitionTo(transitionType);
        }
    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        // A widget's own answer wins; only without one does the base class decide.
        if (rootWidget != null) {
            return rootWidget.canTransitFrom(transitionType);
        } else {
            return super.canTransitFrom(transitionType);
        }
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        if (rootWidget != null) {
            return rootWidget.canTransitTo(transitionType);
        } else {
            return super.canTransitTo(transitionType);
        }
    }

    @Override
    public void destroy() {
        // The widget is destroyed before the base teardown and then dropped.
        if (rootWidget != null) {
            rootWidget.destroy();
            rootWidget = null;
        }

        super.destroy();
    }

    /**
     * Called for media played inside the composite; it adds this item's playlist and creative keys
     * and checks only the model's collectStatistics flag before passing the report on.
     */
    public void reportPlay(String mediaKey, int width, int height, long duration, int count) {
        CompositeItem model = getModel();
        if (playlistPresenter != null && model != null && model.collectStatistics) {
            playlistPresenter.reportPlay(model.getPlaylistKey(), model.getCreativeKey(), mediaKey, width, height, duration, count);
        }
    }

}
