/*
 * Presents a screen model by hosting a single playlist presenter inside a container view, and
 * shows a loading view over it while the screen's elements are still loading. The playlist
 * presenter is created on the first view update. Size, finish listeners and play listeners can
 * arrive before that, so they are cached in fields and lists and replayed onto the playlist
 * presenter when it is built. Later additions go both to the lists and to the live presenter.
 * start and stop drive the playlist presenter and register it with the global EventsHandler, and
 * the slide navigation methods delegate to it. Play reports are tagged with the screen model key
 * and passed to the app context's report manager.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;

import java.util.ArrayList;
import java.util.List;

public class ScreenPresenter extends ModelPresenterBase<ScreenModel> implements ISizeable {

    /**
     * Null until the first updateItemView builds it, and never replaced afterwards, so every
     * delegating method below checks it for null.
     */
    PlaylistPresenter playlsitPresenter;
    IModelLoadingView loadingView;
    int width = 0;
    int height = 0;
    /**
     * Listener buffers are allocated on first add and replayed onto the playlist presenter when it
     * is created, so listeners registered early still take effect.
     */
    List<PlaylistPresenter.OnPlaylistFinishListener> onPlaylistFinishListeners;
    List<IPlayListener> playListeners;
    IAppContext appContext;

    public ScreenPresenter(IAppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public void setSize(int width, int height) {
        // Forwards only on a real change; the cached values are also applied to a playlist
        // presenter that is created later.
        if ((width != this.width) || (height != this.height)) {
            this.width = width;
            this.height = height;
            if (playlsitPresenter != null) {
                playlsitPresenter.setSize(width, height);
            }
        }
    }

    @Override
    protected void updateItemView(ModelUpdateInfo<? extends ScreenModel> updateInfo) {
        AppContext.logger().trace(this, "updateItemView");
        IContainerView screenView = getPresenterView();

        // Only the first update builds the playlist view; later updates leave the existing
        // playlist presenter as it is.
        if (playlsitPresenter == null) {
            playlsitPresenter = new PlaylistPresenter(this);
            if ((onPlaylistFinishListeners != null) && !onPlaylistFinishListeners.isEmpty()) {
                for (PlaylistPresenter.OnPlaylistFinishListener listener : onPlaylistFinishListeners) {
                    playlsitPresenter.addOnFinishListener(listener);
                }
            }
            if ((playListeners != null) && !playListeners.isEmpty()) {
                for (IPlayListener playListener : playListeners) {
                    playlsitPresenter.addPlayListener(playListener);
                }
            }
            // The size is applied before createView so the playlist view is built with the current
            // dimensions, for example 1920x1080 if setSize ran before the first update.
            playlsitPresenter.setSize(width, height);
            // The playlist is taken from the update's source model rather than from getModel().
            screenView.addView(playlsitPresenter.createView(screenView, updateInfo.getSource().getPlaylist()));
        }
    }

    @Override
    protected void updateLoadingView() {
        ScreenModel screen = getModel();
        // The loading view is hidden when loading is complete and no element is still loading, on
        // any error, or when the model asks to hide it; otherwise it is shown and refreshed with
        // the current loading list.
        if ((screen.isLoadComplete() && !screen.isLoadingElements()) || screen.hasError() || screen.isHideLoading()) {
            // need to hide the loading view
            if (loadingView != null) {
                loadingView.removeFromParent();
                loadingView = null;
            }
        } else {
            if (isLogDebug()) {
                logDebug("updateLoadingView isLoadingElements=" + screen.isLoadingElements()
                        + " playlist sz=" + screen.getLoadingElementList().size());
            }
            // Created once and reused across updates; it is nulled on removal so the next loading
            // phase creates a fresh one.
            if (loadingView == null) {
                loadingView = Platform.UI.createModelLoadingView(getPresenterView());
                getPresenterView().addView(loadingView);
            }

            List<ModelLoadInfo> loadingList = screen.getLoadingElementList();
            loadingView.setLoadingList(loadingList);
        }
    }

    @Override
    protected IContainerView createPresenterView(IView contextView) {
        return Platform.UI.createContainerView(contextView, this);
    }

    /**
     * Synchronized on this presenter; once the playlist presenter exists, the listener is also
     * attached to it directly, since the replay in updateItemView happens only once.
     */
    public synchronized void addOnFinishListener(PlaylistPresenter.OnPlaylistFinishListener finishListener) {
        if (onPlaylistFinishListeners == null) {
            onPlaylistFinishListeners = new ArrayList<>(1);
        }
        onPlaylistFinishListeners.add(finishListener);
        if (playlsitPresenter != null) {
            playlsitPresenter.addOnFinishListener(finishListener);
        }
    }

    /**
     * Removes the listener from both the buffer and the live playlist presenter; ArrayList.remove
     * of an absent listener leaves the list unchanged.
     */
    public synchronized void removeOnFinishListener(PlaylistPresenter.OnPlaylistFinishListener finishListener) {
        if (onPlaylistFinishListeners != null) {
            onPlaylistFinishListeners.remove(finishListener);
        }
        if (playlsitPresenter != null) {
            playlsitPresenter.removeOnFinishListener(finishListener);
        }
    }

    /**
     * Same buffering as for finish listeners: kept for replay and attached at once if the playlist
     * presenter already exists.
     */
    public void addPlayListener(IPlayListener playListener){
        if (playListeners == null) {
            playListeners = new ArrayList<>(1);
        }
        playListeners.add(playListener);
        if (playlsitPresenter != null) {
            playlsitPresenter.addPlayListener(playListener);
        }
    }
    public void removePlayListener(IPlayListener playListener){
        if (playListeners != null) {
            playListeners.remove(playListener);
        }
        if (playlsitPresenter != null) {
            playlsitPresenter.removePlayListener(playListener);
        }
    }

    @Override
    public void start() {
        // The guard keeps a repeated start from restarting the playlist or notifying play
        // listeners twice.
        if (!isStarted()) {
            if (isLogDebug()) {
                logDebug("Screen start" + (isStarted() ? " (already started)" : ""));
            }
            super.start();
            // Registered before the playlist starts; the value is null if no view update has
            // happened yet, and stop clears it again.
            EventsHandler.getInstance().setPlaylistPresenter(playlsitPresenter);
            if (playlsitPresenter != null) {
                playlsitPresenter.start();
            }
            getAppContext().getPlayerStatus().setScreenStartTime(System.currentTimeMillis());
            // Play listeners hear onScreenStart only after the playlist has started and the start
            // time is recorded.
            if ((playListeners != null) && !playListeners.isEmpty()) {
                for (IPlayListener playListener : playListeners) {
                    playListener.onScreenStart(this);
                }
            }
        }
    }

    @Override
    public void stop() {
        // Teardown runs in the reverse order of start: the playlist stops, the handler
        // registration is cleared, then the base stop runs.
        if (isStarted()) {
            if (isLogDebug()) {
                logDebug("Screen stop" + (!isStarted() ? " (already stopped)" : ""));
            }
            if (playlsitPresenter != null) {
                playlsitPresenter.stop();
            }
            EventsHandler.getInstance().setPlaylistPresenter(null);
            super.stop();
        }
    }

    /**
     * This overload is for media inside a composite creative and carries its pixel size; like the
     * other overload, it prepends the screen key and does nothing when no model is set.
     */
    public void reportPlay(String mainPlaylistKey, String playlistKey, String compositeCreativeKey, String mediaKey, int w, int h, long duration, int count) {
        ScreenModel model = getModel();
        if (model != null) {
            getAppContext().getReportManager().reportPlay(model.getKey(), mainPlaylistKey, playlistKey, compositeCreativeKey, mediaKey, w, h, duration, count);
        }
    }

    public void reportPlay(String mainPlaylistKey, String playlistKey, String creativeKey, long duration, int count) {
        ScreenModel model = getModel();
        if (model != null) {
            getAppContext().getReportManager().reportPlay(model.getKey(), mainPlaylistKey, playlistKey, creativeKey, duration, count);
        }
    }

    protected IAppContext getAppContext() {
        return appContext;
    }

    /**
     * The navigation calls do nothing until the playlist presenter exists.
     */
    public void switchToNextSlide() {
        if (playlsitPresenter != null) {
            playlsitPresenter.switchToNextSlide();
        }
    }

    public void switchToPrevSlide() {
        if (playlsitPresenter != null) {
            playlsitPresenter.switchToPrevSlide();
        }
    }

    public void pauseSlide() {
        if (playlsitPresenter != null) {
            playlsitPresenter.pauseSlide();
        }
    }

    public void resumeSlide() {
        if (playlsitPresenter != null) {
            playlsitPresenter.resumeSlide();
        }
    }
}
