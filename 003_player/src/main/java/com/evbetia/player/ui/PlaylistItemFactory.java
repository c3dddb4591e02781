/*
 * Maps each playlist item model class to a presenter class and builds presenters by reflection
 * through a shared instance. A static block fills the map when the class loads. createPresenter
 * looks up the item's exact runtime class. A missing mapping or any reflection failure gives an
 * ErrorItemPresenter carrying a message, so callers never get an exception or null.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PhotoItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.item.VideoItemPresenter;
import com.evbetia.player.util.CollectionsUtil;

import java.util.Map;

public class PlaylistItemFactory {
    protected PlaylistItemFactory() {
    }

    public PlaylistItemPresenter<?> createPresenter(PlaylistPresenter playlist, final PlaylistItem<?> item) {
        try {
            // This is an exact-class lookup, so a subclass of a mapped item class finds no
            // presenter.
            Class<? extends PlaylistItemPresenter<?>> presenterClass = playlistItemMap.get(item.getClass());

            if (presenterClass != null) {
                // A presenter class must declare a constructor taking only a PlaylistPresenter,
                // because the item itself is not passed in.
                return presenterClass.getDeclaredConstructor(PlaylistPresenter.class).newInstance(playlist);
            } else {
                return new ErrorItemPresenter(playlist, "no presenter for item '" + item.getType() + "'");
            }

        } catch (Exception ex) {
            // This also catches a null item, where getClass throws, and a message may read "error
            // creating item: null".
            return new ErrorItemPresenter(playlist, "error creating item: " + ex.getMessage());
        }
    }

    protected static PlaylistItemFactory instance = new PlaylistItemFactory();

    public static PlaylistItemFactory instance() {
        return instance;
    }

    private static Map<Class<? extends PlaylistItem<?>>,
            Class<? extends PlaylistItemPresenter<?>>> playlistItemMap = CollectionsUtil.newHashMap();

    /**
     * The generic bounds make the compiler reject pairing a presenter with an item class it does
     * not handle.
     */
    private static <ItemClass extends PlaylistItem<?>> void addPresenterMapping(
            Class<ItemClass> itemClass,
            Class<? extends PlaylistItemPresenter<? extends ItemClass>> presenterClass) {
        playlistItemMap.put(itemClass, presenterClass);
    }

    static {
        addPresenterMapping(ErrorItem.class, ErrorItemPresenter.class);
        addPresenterMapping(CompositeItem.class, CompositeItemPresenter.class);
        addPresenterMapping(PhotoItem.class, PhotoItemPresenter.class);
        addPresenterMapping(VideoItem.class, VideoItemPresenter.class);
    }
}
