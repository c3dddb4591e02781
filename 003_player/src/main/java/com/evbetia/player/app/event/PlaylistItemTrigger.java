package com.evbetia.player.app.event;

import com.evbetia.player.model.item.PlaylistItem;

import java.lang.ref.WeakReference;

public class PlaylistItemTrigger {
  private WeakReference<PlaylistItem<?>> itemRef = null;
  private String eventType;
  private long triggers;
  private boolean triggered;
  private boolean finishedPlay;
  private boolean scheduled;


  PlaylistItemTrigger() {
    setEventType(null);
    setTriggers(0);
    setTriggered(false);
    this.finishedPlay = false;
    this.scheduled = false;
  }



  /**
   * @param item
   * @param eventType
   * @param triggers
   */
  PlaylistItemTrigger(PlaylistItem<?> item, String eventType, long triggers) {
    this();
    this.itemRef = new WeakReference<>(item);
    setEventType(eventType);
    setTriggers(triggers);
  }

  /**
   * @return the item
   */
  public PlaylistItem<?> getPlaylistItem() {
    if (itemRef != null)
      return itemRef.get();
    else
      return null;
  }


  /**
   * @return the eventType
   */
  public String getEventType() {
    return eventType;
  }



  /**
   * @param eventType the eventType to set
   */
  public void setEventType(String eventType) {
    this.eventType = eventType;
  }



  /**
   * @return the triggers
   */
  public long getTriggers() {
    return triggers;
  }



  /**
   * @param triggers the triggers to set
   */
  public void setTriggers(long triggers) {
    this.triggers = triggers;
  }


  /**
   * @return the triggered
   */
  public boolean isTriggered() {
    return triggered;
  }



  /**
   * @param triggered the triggered to set
   */
  public void setTriggered(boolean triggered) {
    this.triggered = triggered;
  }

  /**
   * @return true if item was scheduled, triggered and finished playing
   */
  public boolean isCompleted() {
    return isScheduled() && isTriggered() && isFinishedPlay();
  }

  /**
   * @return true if item ready for play (if not already triggered and not finished play and was not gc'ed)
   */
  public boolean isReadyForPlay() {
    return !isTriggered() && !isFinishedPlay() && itemRef.get() != null;
  }


  /**
   * Used for intercommunication with player and trigger API, don't use elsewhere.
   * 
   * @return the finishedPlay
   */
  public boolean isFinishedPlay() {
    return finishedPlay;
  }



  /**
   * Used for intercommunication with player and trigger API, don't use elsewhere.
   * 
   * @param finishedPlay the finishedPlay to set
   */
  public void setFinishedPlay(boolean finishedPlay) {
    this.finishedPlay = finishedPlay;
  }


  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((eventType == null) ? 0 : eventType.hashCode());
    result = prime * result + ((getPlaylistItem() == null) ? 0 : getPlaylistItem().hashCode());
    result = prime * result + (int) (triggers ^ (triggers >>> 32));
    return result;
  }



  /**
   * Used for intercommunication with player and trigger API, don't use elsewhere.
   * 
   * @param scheduled
   */
  public void setScheduled(boolean scheduled) {
    this.scheduled = scheduled;
  }



  /**
   * Used for intercommunication with player and trigger API, don't use elsewhere.
   * 
   * @return is scheduled at play processor
   */
  public boolean isScheduled() {
    return scheduled;
  }



  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PlaylistItemTrigger other = (PlaylistItemTrigger) obj;
    if (eventType == null) {
      if (other.eventType != null)
        return false;
    } else if (!eventType.equals(other.eventType))
      return false;
    if (getPlaylistItem() == null) {
      if (other.getPlaylistItem() != null)
        return false;
    } else if (!getPlaylistItem().equals(other.getPlaylistItem()))
      return false;
    if (triggers != other.triggers)
      return false;
    return true;
  }



  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "PlaylistItemTrigger [item=" + (itemRef != null && itemRef.get() != null ? itemRef.get() : itemRef) + ", eventType="
        + eventType + ", triggers="
        + triggers + ", triggered=" + triggered + ", finishedPlay=" + finishedPlay + ", scheduled=" + scheduled + "]";
  }

}
