package com.evbetia.player.app.event;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class EventPlaylistIems {
  private static long EPOCH_DAYS = 1000 * 60 * 60 * 24;
  long lastEventTime = 0;
  String eventType = null;

  // Starts from 0, if not triggered at that time.
  TreeMap<Long, ArrayList<WeakReference<PlaylistItem<?>>>> triggersToPlaylistItems;
  
  public EventPlaylistIems(String eventType) {
    this.eventType = eventType;
    triggersToPlaylistItems = new TreeMap<>();
  }


  public EventPlaylistIems(String eventType, PlaylistItem<?> playlistItem, Long triggers) {
    this(eventType);

    addPlaylistItem(playlistItem, triggers);
  }
  


  /**
   * Adds a playlist item with triggers 0, if it has this event type.
   * 
   * @param playlistItem
   */
  public void addPlaylistItem(PlaylistItem<?> playlistItem) {
    addPlaylistItem(playlistItem, (long) (0));
  }

  /**
   * Adds a playlist item with the given triggers, if it has this event type.
   * 
   * @param playlistItem
   * @param triggers
   */
  public void addPlaylistItem(PlaylistItem<?> playlistItem, Long triggers) {
    if (playlistItem.getEventTypesList() != null && playlistItem.getEventTypesList().contains(eventType)) {
      if (!triggersToPlaylistItems.containsKey(triggers))
        triggersToPlaylistItems.put(triggers, new ArrayList<>());

      ArrayList<WeakReference<PlaylistItem<?>>> playlistItems = triggersToPlaylistItems.get(triggers);
      playlistItems.add(new WeakReference<>(playlistItem));
    }
  }


  /**
   * Retrieves min triggers amount for this event.
   * 
   * @return the least triggered playable item with its triggers, or null if there is none
   */
  public Pair<Long, PlaylistItem<?>> getMinPlaylistItem() {
    PlaylistItem<?> result = null;
    long currentTime = System.currentTimeMillis();

    if (lastEventTime / EPOCH_DAYS != currentTime / EPOCH_DAYS) {
      lastEventTime = currentTime;
      resetTriggers();
    }

    long triggers = 0;
    for (Iterator<Long> triggersIterator = triggersToPlaylistItems.keySet().iterator(); triggersIterator.hasNext();) {
      triggers = triggersIterator.next();
      ArrayList<WeakReference<PlaylistItem<?>>> playlistItems = triggersToPlaylistItems.get(triggers);
      for (Iterator<WeakReference<PlaylistItem<?>>> itemsIterator = playlistItems.iterator(); itemsIterator
          .hasNext();) {
        WeakReference<PlaylistItem<?>> playlistItemRef = itemsIterator.next();
        // Remove released playlist items or those that do not have this event type any more
        if (playlistItemRef.get() == null || !playlistItemRef.get().getEventTypesList().contains(eventType)) {
          itemsIterator.remove();
          continue;
        }
        if (playlistItemRef.get().isAllowedToPlay()) {
          result = playlistItemRef.get();
          break;
        }
      }
      
      // If no found playlist item and list does not contain item, remove this triggers
      if (result == null && playlistItems.isEmpty()) {
        triggersIterator.remove();
      }
      else if (result != null) {
        return new Pair<Long, PlaylistItem<?>>(triggers, result);
      }
    }



    return null;
  }
  
  /**
   * Moves all playlist items with trigger numbers greater than 0 back to triggers 0.
   */
  protected void resetTriggers() {
    if (triggersToPlaylistItems.size() < 1) return;
    
    if (!triggersToPlaylistItems.containsKey(0l)) {
      triggersToPlaylistItems.put(0l, new ArrayList<>());
    }
    
    while (triggersToPlaylistItems.size() > 1) {
      triggersToPlaylistItems.get(0l).addAll(triggersToPlaylistItems.pollLastEntry().getValue());
    }
  }

  public void incrementTriggerAmount(PlaylistItemTrigger playlistItemTrigger) {
    if (triggersToPlaylistItems.containsKey(playlistItemTrigger.getTriggers())) {
      ArrayList<WeakReference<PlaylistItem<?>>> playlistItems = triggersToPlaylistItems.get(playlistItemTrigger.getTriggers());
      for (Iterator<WeakReference<PlaylistItem<?>>> iterator = playlistItems.iterator(); iterator.hasNext();) {
        WeakReference<PlaylistItem<?>> playlistItemRef = iterator.next();
        if (playlistItemRef.get() != null && playlistItemRef.get().equals(playlistItemTrigger.getPlaylistItem())) {
          iterator.remove();
          break;
        }
      }
      if (playlistItems.isEmpty()) {
        triggersToPlaylistItems.remove(playlistItemTrigger.getTriggers());
      }
    }
    else {
      return;
    }
    
    addPlaylistItem(playlistItemTrigger.getPlaylistItem(), playlistItemTrigger.getTriggers() + 1l);
  }


}
