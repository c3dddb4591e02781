/*
 * Holds one scheduled entry of a playlist. Serialized fields carry duration, order, creative key,
 * date range and recurrence settings, while the playlist key, screen, volatile store and parsed
 * property map exist only at run time. modified and contentModified tell whether another item
 * differs in schedule or in content, and assignPlaylistDataFrom copies the schedule fields across.
 * isAllowedToPlay combines the date, time and day checks, and load completion is read from the
 * attached update handler.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.DownloadStatusSnapshot;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.VolatileStore;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.IMediaElement;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.util.StringDateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * Playlist item
 */
public abstract class PlaylistItem<Model extends PlaylistItem<Model>> extends ModelElement<Model> implements IMediaElement {


	public enum Type {
        CONTENT, MOVIE, PHOTO, ERROR
    }

	/**
	 * Fields marked Expose are the ones Gson reads and writes when its expose filter is on; the
	 * unmarked ones are set at run time.
	 */
	@Expose
	public int duration;
	@Expose
	public String orderKey;
	@Expose
	public String creativeKey;
	private String playlistKey;
	@Expose
	public String expireDate;
	@Expose
	public String startDate;
	/**
	 * A null or -1 value counts as unset in the comparison in modified.
	 */
	@Expose
	public Integer startReccurenceTime;
	@Expose
	public Integer expireReccurenceTime;
	@Expose
	public Integer selectedReccurenceDays;


	@Expose
	public boolean collectStatistics = false;
	@Expose
	public String creativeProperties = null;
	@Expose
	public String creativeLabel = null;
	/**
	 * Nullable; getModifiedDate maps null to 0, while contentModified compares the raw value, so
	 * null and 0 differ there.
	 */
	@Expose
	public Long modified;
	@Expose
	public List<String> eventTypesList;
	@Expose
	public Boolean ignoreEventsWhilePlaying;
	@Expose
	public Boolean playOonlyOnEvent;
	private VolatileStore volatileStore;
	/**
	 * Built once from creativeProperties on first lookup and never rebuilt afterwards.
	 */
	private Map<String, String> creativePropertyMap;
	private ScreenModel screen;
	@Expose
	public Boolean contentChanged;

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(String orderKey) {
		this.orderKey = orderKey;
	}

	public String getCreativeKey() {
		return creativeKey;
	}

	public void setCreativeKey(String creativeKey) {
		this.creativeKey = creativeKey;
	}

	public String getPlaylistKey() {
		return playlistKey;
	}

	public void setPlaylistKey(String playlistKey) {
		this.playlistKey = playlistKey;
	}

	/**
	 * Sets the run-time links that are not serialized.
	 */
	public void setup(ScreenModel aScreen, String playlistKey) {
		this.playlistKey = playlistKey;
		this.screen = aScreen;
	}
	
	public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
    
    public String getStartDate() {
        return startDate;
    }
    
    public void setStartDate(String startDate) {
        this.startDate=startDate;
    }
    
    public Boolean getContentChanged() {
        return contentChanged;
    }

    public void setContentChanged(Boolean contentChanged) {
        this.contentChanged = contentChanged;
    }

    protected boolean availableLocally = false;

	@Override
	public synchronized boolean isLoadComplete() {
	    IUpdateHandler<?> handler = getUpdateHandler();
		// With no handler attached yet the item counts as not loaded.
		return handler!=null?handler.isLoadComplete():false;
	}

	/**
	 * True when the other item is a different instance and any schedule field, the modification
	 * date or a recurrence value differs. contentChanged being TRUE on this item, or the test
	 * reload flag, also forces true. A null argument counts as modified; the same instance never
	 * does.
	 */
	public boolean modified(PlaylistItem<?> item) {
		return item != this && (item == null
				|| !ObjectUtils.equals(duration, item.duration)
				|| !ObjectUtils.equals(orderKey, item.orderKey)
				|| !ObjectUtils.equals(creativeKey, item.creativeKey)
				|| !ObjectUtils.equals(playlistKey, item.playlistKey)
				|| !ObjectUtils.equals(expireDate, item.expireDate)
				|| !ObjectUtils.equals(startDate, item.startDate)
				|| !ObjectUtils.equals(getModifiedDate(), item.getModifiedDate())
				|| !reccurenceValEqual(startReccurenceTime, item.startReccurenceTime)
				|| !reccurenceValEqual(expireReccurenceTime, item.expireReccurenceTime)
				|| !reccurenceValEqual(selectedReccurenceDays, item.selectedReccurenceDays)
				|| Boolean.TRUE.equals(contentChanged)
				|| AppContext.TEST_FORCE_CACHED_RELOAD
				);
	}
	
	// null and -1 both mean "not set"
	private boolean reccurenceValEqual(Integer a, Integer b) {
	    // Example: null vs -1 is equal, -1 vs 5 is not, null vs null is equal.
	    return ObjectUtils.equals(a, b) || 
                (ObjectUtils.equals(a, null) && ObjectUtils.equals(b, -1)) ||
                (ObjectUtils.equals(a, -1) && ObjectUtils.equals(b, null));
	}

	public boolean contentModified(PlaylistItem<?> item) {
		// Looks only at the raw modified value and the contentChanged flag, ignoring schedule
		// fields.
		return item != this && (item == null
				|| !ObjectUtils.equals(modified, item.modified)
				|| Boolean.TRUE.equals(contentChanged));
	}

	/**
	 * Assigns playlist dependent data
	 * 
	 * @param item
	 */
	public void assignPlaylistDataFrom(PlaylistItem<?> item) {
		// Copies schedule fields only; playlistKey, creativeLabel, modified and the flags stay as
		// they were, and a null item throws.
		this.duration = item.duration;
		this.orderKey = item.orderKey;
		this.creativeKey = item.creativeKey;
		this.expireDate = item.expireDate;
		this.startDate = item.startDate;
		this.startReccurenceTime = item.startReccurenceTime;
		this.expireReccurenceTime = item.expireReccurenceTime;
		this.selectedReccurenceDays = item.selectedReccurenceDays;
	}

	/**
	 * Assign an item's content
	 * Assumes the item to be the same instance or equal
	 * @param item
	 */
	public void assignContentFrom(PlaylistItem<?> item)
	{
	}

	/**
	 * Sets modification time (saved as PlaylistItem data)
	 * @param l
	 */
	public void setModifiedDate(long l) {
		this.modified = l;
	}

	public long getModifiedDate() {
        return modified != null ? modified : 0;
    }

	public abstract Type getType();
	
	public abstract void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot);
	
	public String getExtension() {
	    // Extension of the creative key, e.g. "clip.mp4" gives "mp4".
	    return FilenameUtils.getExtension(creativeKey);
	}
	
    @Override
    public String getKey() {
        return creativeKey;
    }

    public IAppContext getAppContext() {
        return AppContext.getInstance();
    }


	@Override
	public void activateUpdate() {
	}

	@Override
	public String getDisplayName() {
		// Example: label null and orderKey "3" give "Item 3".
		return creativeLabel != null ? creativeLabel : "Item " + getOrderKey();
	}

	public boolean isAllowedToPlay() {
		boolean isInRange = StringDateUtil.isCurrentDateBeetwen(startDate, expireDate);
		boolean isInReccurrence = StringDateUtil.isCurrentTimeWithinRecurrenceTime(startReccurenceTime, expireReccurenceTime);
		boolean isInDays = StringDateUtil.isCurrentDayWithinSelectedDays(selectedReccurenceDays);
		// All three checks must pass; each is evaluated even when an earlier one already failed.
		return isInRange && isInReccurrence && isInDays;
	}

	public IPropertyStore getVolatileStore() {
		// Created on first call, keyed by the creative key plus ".vprop", and reused afterwards.
		if (volatileStore == null)
			volatileStore = new VolatileStore(appContext, creativeKey + ".vprop", true);
		return this.volatileStore;
	}

	private Map<String, String> getCreativeProperties() {
		if (creativePropertyMap == null) {
			creativePropertyMap = new HashMap<>();
			if (this.creativeProperties != null) {
				// Example: "loop=1,mute" gives loop to "1" and mute to null; in "a=1=2" only "1"
				// is kept as a's value, and a repeated key keeps its last value.
				String[] properties = this.creativeProperties.split(",");
				for (String prop : properties) {
					String[] keyvalue = prop.split("=");
					if (keyvalue.length > 0) {
						String value = (keyvalue.length > 1 ? keyvalue[1] : null);
						creativePropertyMap.put(keyvalue[0], value);
					}
				}
			}
		}
		return creativePropertyMap;
	}

	public String getCreativeProperty(String name) {
		// Returns null without parsing when no property string was given.
		return this.creativeProperties != null ? getCreativeProperties().get(name) : null;
	}
	
	public ScreenModel getScreen() {
	    return screen;
	}

	public List<String> getEventTypesList() {
		return this.eventTypesList;
	}

	public void setEventTypesList(List<String> eventTypesList) {
		this.eventTypesList = eventTypesList;
	}

	public String getCreativeLabel() {
	    return creativeLabel;
	}
}
