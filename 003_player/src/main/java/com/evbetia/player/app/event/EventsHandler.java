/*
 * Keeps, for each event type, the playlist items that react to it, and picks which item an
 * incoming event should start. setScreenModel rebuilds this index from every playlist of the
 * screen model. onEvent asks each listed event's EventPlaylistIems for its least-triggered
 * playable item, keeps the lowest count, and hands the resulting PlaylistItemTrigger to the
 * presenter. Once the player has run that item, onTrigger must be called so its count rises and
 * other items get a turn. The screen model and presenter are held weakly, so the handler never
 * keeps them alive.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.model.PlaylistItemsModel;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.IPlaylistPresenter;
import com.evbetia.player.util.Pair;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EventsHandler extends Loggable {
  private static EventsHandler instance = null;
  WeakReference<ScreenModel> screenModel;
  WeakReference<IPlaylistPresenter> playlistPresenter = null;

  /**
   * Keyed by event type. The synchronized methods read and rebuild it under this object's lock.
   */
  HashMap<String, EventPlaylistIems> eventsToPlaylistItems = new HashMap<>();

  private EventsHandler() {
  }



  public static EventsHandler getInstance() {
    if (instance == null) {
      instance = new EventsHandler();
    }

    return instance;
  }

  /**
   * Triggers event.
   * 
   * @param eventTypes
   */
  public void onEvent(List<String> eventTypes) {
    if (isLogDebug()) {
      logDebug("onEvent: " + StringUtils.join(eventTypes, ","));
    }

    PlaylistItemTrigger playlistItemTrigger = getPlaylistItemToTrigger(eventTypes);

    // Nothing happens when no item matches or no presenter is set. A presenter already reclaimed
    // by the garbage collector is skipped as well.
    if (playlistItemTrigger != null && playlistPresenter != null) {
      IPlaylistPresenter presenter = playlistPresenter.get();
      if (presenter != null) {
        presenter.onEvent(playlistItemTrigger);
      }
    }
  }

  /**
   * Searches event association with existing playlist items.
   * 
   * @param eventTypes
   * @return the trigger for the least triggered playlist item, or null if there is none
   */
  protected synchronized PlaylistItemTrigger getPlaylistItemToTrigger(List<String> eventTypes) {
    long triggers = 0;
    PlaylistItemTrigger playlistItemTrigger = null;

    Pair<Long, PlaylistItem<?>> tmpPair = null;
    for (String event : eventTypes) {
      if (eventsToPlaylistItems.containsKey(event)) {

        // This lookup changes state: getMinPlaylistItem may reset that event's counts when the day
        // has changed, and it drops collected items.
        tmpPair = eventsToPlaylistItems.get(event).getMinPlaylistItem();
        if (tmpPair == null) {
          continue;
        }

        // Strict less-than keeps the first event in list order on ties. Example: events [a, b]
        // with minimum counts 2 and 1 give b's item with triggers 1, while counts 1 and 1 give a's
        // item.
        if (playlistItemTrigger == null || tmpPair.first < triggers) {
          triggers = tmpPair.first;
          playlistItemTrigger = new PlaylistItemTrigger(tmpPair.second, event, tmpPair.first);
        }
      }
    }

    return playlistItemTrigger;
  }

  /**
   * Must be invoked after trigger activation on player.
   * 
   * @param playlistItemTrigger
   */
  public synchronized void onTrigger(PlaylistItemTrigger playlistItemTrigger) {
    if (isLogDebug())
      logDebug("onTrigger: " + playlistItemTrigger);
    // The event type recorded in the trigger selects which counter advances. If the index was
    // rebuilt and no longer has that event, the call does nothing.
    EventPlaylistIems eventItems = eventsToPlaylistItems.get(playlistItemTrigger.getEventType());
    if (eventItems != null)
      eventItems.incrementTriggerAmount(playlistItemTrigger);
  }



  /**
   * Caches PlaylistItem- Events association for easy use.
   * 
   * @param screenModel
   */
  protected synchronized void registerPlaylistItems(ScreenModel screenModel) {
    // Clearing first means items absent from the new model stop matching events, and all counts
    // start again from zero.
    clearRegisteredPlaylistItems();
    if (screenModel != null) {
      for (PlaylistItemsModel playlist : screenModel.getPlaylist().getPlaylists()) {

        for (PlaylistItem<?> playlistItem : playlist.getPlaylistItems()) {
          registerPlaylistItem(playlistItem);
        }


      }
    }
  }

  /**
   * Registers playlist item in the event handler.
   * 
   * @param playlistItem
   */
  protected void registerPlaylistItem(PlaylistItem<?> playlistItem) {
    // An item listing several events is added under each one with count 0, so its counts advance
    // separately per event.
    if (playlistItem.getEventTypesList() != null && !playlistItem.getEventTypesList().isEmpty()) {
      for (String event : playlistItem.getEventTypesList()) {
        if (!eventsToPlaylistItems.containsKey(event)) {
          eventsToPlaylistItems.put(event, new EventPlaylistIems(event));
        }
        EventPlaylistIems eventItems = eventsToPlaylistItems.get(event);
        eventItems.addPlaylistItem(playlistItem);
      }
    }
  }

  /**
   * Clears Event-Playlist item associations.
   */
  protected synchronized void clearRegisteredPlaylistItems() {
    eventsToPlaylistItems.clear();
  }


  /**
   * Assigns the screen model and registers its playlist items.
   * 
   * @param screenModel
   */
  public void setScreenModel(ScreenModel screenModel) {
    // A null model is accepted and simply leaves the index empty.
    this.screenModel = new WeakReference<>(screenModel);
    registerPlaylistItems(screenModel);
  }

  /**
   * @param playlistPresenter the playlistPresenter to set
   */
  public void setPlaylistPresenter(IPlaylistPresenter playlistPresenter) {
    // A null presenter clears the reference, so onEvent stops forwarding.
    if (playlistPresenter != null)
      this.playlistPresenter = new WeakReference<>(playlistPresenter);
    else
      this.playlistPresenter = null;
  }
}
