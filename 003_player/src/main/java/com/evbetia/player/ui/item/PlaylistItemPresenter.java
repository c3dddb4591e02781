/*
 * Base class for presenters of playlist items. It keeps the owning playlist presenter, which
 * subclasses use to report plays, and decides whether reporting applies from the global reporting
 * switch and the model's collectStatistics flag. It also gives subclasses the platform's
 * full-screen pixel rect for this presenter's view.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.graphics.Rect;

public abstract class PlaylistItemPresenter<Model extends PlaylistItem<Model>> extends ModelPresenterBase<Model> {
    PlaylistPresenter playlistPresenter;
    public PlaylistItemPresenter(PlaylistPresenter playlistPresenter) {
        this.playlistPresenter = playlistPresenter;
    }

    public PlaylistPresenter getPlaylistPresenter(){
      return playlistPresenter;
    }



    @Override
    public void destroy() {
        super.destroy();
        // Cleared after the base teardown; subclass report paths check for null, so reporting
        // stops after destroy.
        playlistPresenter = null;
    }

    /**
     * Returns true only when reporting is enabled globally and a model is present with
     * collectStatistics set.
     */
    public boolean isPlayReportEnabled() {
        if (AppContext.getInstance().isReportingEnabled()) {
            Model model = getModel();
            return model != null ? model.collectStatistics : false;
        } else {
            return false;
        }
    }


    public Rect getFullScreenPixelRect() {
        return Platform.UI.getFullScreenPixelRect(getView());
    }

}
