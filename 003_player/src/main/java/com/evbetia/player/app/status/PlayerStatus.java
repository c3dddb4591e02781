/*
 * Holds the player's runtime status: times of screen, network and playlist events, the current
 * screen name, activity and play states, and a download status. Other parts of the app write these
 * through setters and read them back as a debug text and a JSON snapshot. Most fields are
 * volatile, so one write from one thread is seen by readers on other threads. setPlayState
 * notifies the registered listeners only when the state really changes. getPlayState reports a
 * started player as hang when updateLastPlayingTime has not been called for 70 seconds.
 * getPlayerStatusJson caches its result for a minute.
 */
package com.evbetia.player.app.status;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.ObjectUtils;

public class PlayerStatus implements IStatus {
	
	//--- start times ---------------------------------------------------------------------------
	//time of application service start
	private volatile long appStartTime;
	//the start time of the current screen
	private volatile long screenStartTime = -1;
	
	//--- last action times ---------------------------------------------------------------------
	private volatile long screenLastNetCheckTime = -1;

	/**
	 * A value of -1 means no successful connection yet; formatLastTime prints NONE for any value
	 * of zero or below.
	 */
	private volatile long screenLastNetOkTime = -1;
	
	private volatile long screenLastChangeTime = -1;
	
	private volatile long playitemLastChangeTime = -1;
	
	/**
	 * -1 means no item selected; printStatus then prints "switch ERROR" instead of an item number.
	 */
	private volatile int playitemIndex = -1;
	
	private volatile int playlistIndex = -1;
	
	/**
	 * -1 means no round counted yet; printStatus then omits the round, and the first
	 * incrementPlayRoundCount brings it to 0.
	 */
	private volatile long playroundCount = -1;
	
	
	//--- common status data --------------------------------------------------------------------
	
	//current screen name
	private volatile String screenName;
	
	//current status of the rotator
	private volatile String rotatorStatus = null;
	
	/**
	 * JSON cached by getPlayerStatusJson, null until the first call, reused until
	 * STATUS_REQUEST_INTERVAL_MILLIS has passed.
	 */
	private String lastStatusJson = null;
	//time of the last status json computation
	private long lastStatusRequest = 0;
	//minimal interval between two status json computations
	private final long STATUS_REQUEST_INTERVAL_MILLIS = 60000;
	
	/**
	 * The only status that getPlayerStatusJson puts into its JSON.
	 */
	private DownloadStatus downloadStatus = new DownloadStatus();
	
	
	//--- constructor ---------------------------------------------------------------------------
	
	public PlayerStatus() {
		// App uptime in printStatus counts from the moment this object was created.
		appStartTime = System.currentTimeMillis();
	}

	
	//----- screen data -------------------------------------------------------------------------
	
	
	public long getScreenStartTime() {
		return screenStartTime;
	}

	public void setScreenStartTime(long screenStartTime) {
		this.screenStartTime = screenStartTime;
	}

	public long getScreenLastNetCheckTime() {
		return screenLastNetCheckTime;
	}

	public void setScreenLastNetCheckTime(long screenLastNetCheckTime) {
		this.screenLastNetCheckTime = screenLastNetCheckTime;
	}

	public long getScreenLastNetOkTime() {
		return screenLastNetOkTime;
	}

	public void setScreenLastNetOkTime(long screenLastNetOkTime) {
		this.screenLastNetOkTime = screenLastNetOkTime;
	}

	public long getScreenLastChangeTime() {
		return screenLastChangeTime;
	}

	public void setScreenLastChangeTime(long screenLastChangeTime) {
		this.screenLastChangeTime = screenLastChangeTime;
	}
	
	
	//----- playlist data -----------------------------------------------------------------------
	
	public long getPlayItemLastChangeTime() {
		return playitemLastChangeTime;
	}

	public void setPlayItemLastChangeTime(long playitemLastChangeTime) {
		this.playitemLastChangeTime = playitemLastChangeTime;
	}
	
	public int getPlayItemIndex() {
		return playitemIndex;
	}

	public int getPlaylistIndex() {
		return playlistIndex;
	}
	
	/**
	 * Playlist index comes first in the arguments; printStatus shows the pair as playlist.item,
	 * for example 2.5.
	 */
	public void setPlayItemIndex(int playlistIndex, int playitemIndex) {
		this.playitemIndex = playitemIndex;
		this.playlistIndex = playlistIndex;
	}
	
	public long getPlayRoundCount() {
		return playroundCount;
	}
	
	/**
	 * Takes an int but stores it in the long field.
	 */
	public void setPlayRoundCount(int playroundCount) {
		this.playroundCount = playroundCount;
	}
	
	public void incrementPlayRoundCount() {
		this.playroundCount++;
	}

	
	
	//----- common status data ------------------------------------------------------------------

	
	public long getAppStartTime() {
		return appStartTime;
	}
	
	/**
	 * Screen name access goes through the instance monitor, unlike the volatile fields around it.
	 */
	public synchronized String getScreenName() {
		return screenName;
	}
	
	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	
	public String getRotatorStatus() {
		return rotatorStatus;
	}
	
	public void setRotatorStatus(String rotatorStatus) {
		this.rotatorStatus = rotatorStatus;
	}
	
	
	//-------------------------------------------------------------------------------------------
	public void printStatus(StringBuilder debugText) {
		// Memory information comes first in the debug text, followed by one line per status group.
		AppContext.getInstance().printMemoryInfo(debugText);
		debugText.append("\n");
		
		// The values below are read from the PlayerStatus held by AppContext.
		PlayerStatus playerStatus = AppContext.getInstance().getPlayerStatus();
		debugText.append("Screen: ");
		debugText.append(playerStatus.getScreenName());
		debugText.append("\n");
		
		long currTime = System.currentTimeMillis();
		debugText.append("Screen uptime: ");
		debugText.append(PlayerStatus.formatUptime(playerStatus.getScreenStartTime(), currTime));
		debugText.append(" ");
		debugText.append("App uptime: ");
		debugText.append(PlayerStatus.formatUptime(playerStatus.getAppStartTime(), currTime));
		debugText.append("\n");
		
		debugText.append("Connection Attempt: ");
		debugText.append(PlayerStatus.formatLastTime(playerStatus.getScreenLastNetCheckTime()));
		// Flags a stall when the last attempt is older than twice the screen update interval; with
		// a 30000 ms interval, a check 70 s ago gives 70000 > 60000, so it prints stall, and the
		// -1 default always prints stall.
		if (currTime - playerStatus.getScreenLastNetCheckTime() > AppContext.getInstance().getScreenUpdateInterval()*2) {
			debugText.append(" (stall!)");
		} else {
			debugText.append(" (ok)");
		}
		debugText.append("\n");
		debugText.append("Connection Success: ");
		debugText.append(PlayerStatus.formatLastTime(playerStatus.getScreenLastNetOkTime()));
		if (currTime - playerStatus.getScreenLastNetOkTime() > AppContext.getInstance().getScreenUpdateInterval()*2) {
			debugText.append(" (stall!)");
		} else {
			debugText.append(" (ok)");
		}
		debugText.append("\n");
		
		//debug content
		debugText.append("Playlist Change: ");
		debugText.append(PlayerStatus.formatLastTime(playerStatus.getScreenLastChangeTime()));
		// The switch line is added only once an item change time has been recorded, that is, when
		// the time is above 0.
		if (playerStatus.getPlayItemLastChangeTime() > 0) {
			debugText.append("\n");
			debugText.append("Playlist Switch: ");
			debugText.append(PlayerStatus.formatLastTime(playerStatus.getPlayItemLastChangeTime()));
			// A negative item index prints "switch ERROR" in place of the playlist.item pair.
			if (playerStatus.getPlayItemIndex() >= 0) {
				debugText.append(", item #");
				debugText.append(Long.toString(playerStatus.getPlaylistIndex()));
				debugText.append(".");
				debugText.append(Long.toString(playerStatus.getPlayItemIndex()));
			} else {
				debugText.append(" switch ERROR");
			}
			
			// The round is appended only when it is not negative, so the -1 default is hidden.
			if (playerStatus.getPlayRoundCount() >= 0) {
				debugText.append(", round ");
				debugText.append(Long.toString(playerStatus.getPlayRoundCount()));
			}
		}
		
	}
	
	/**
	 * A start of zero or below, such as the -1 default of screenStartTime, prints NONE instead of
	 * a duration.
	 */
	public static String formatUptime(long start, long end) {
		if (start > 0) {
			return formatDurationTime(end - start);
		}
		return "NONE";
	}
	
	public static String formatLastTime(long time) {
		if (time > 0) {
			// A new formatter is made on each call because a SimpleDateFormat is not thread-safe;
			// it prints month and day without leading zeros and 24-hour time in the default time
			// zone.
			SimpleDateFormat lastTimeFormat = new SimpleDateFormat("M/d HH:mm:ss", Locale.getDefault());
		    String result = lastTimeFormat.format(new Date(time));
		    lastTimeFormat = null;
		    return result;
		}
		return "NONE";
	}
	
	/**
	 * Whole days are printed as a prefix because HH wraps every 24 hours; 90061000 ms gives "1d
	 * 01:01:01", and zero or negative input gives NONE.
	 */
	public static String formatDurationTime(long diff) {
		if (diff > 0) {
			StringBuilder result = new StringBuilder();
			if (diff >= 24*60*60*1000) {
				result.append(diff / (24*60*60*1000));
				result.append("d ");
			}
			SimpleDateFormat uptimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			// UTC keeps the local zone offset out of the time of day taken from the epoch-based
			// Date.
			uptimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			result.append(uptimeFormat.format(new Date(diff)));
			uptimeFormat = null;
			return result.toString();
		}
		return "NONE";
	}
	
	//--------------------------------------------------------------------------------------------
	// viewer and entry activity status
	public static enum ActivityState {
		down,	// activity is down
		starting,	// activity is starting
		started,	// activity is started
		finishing	// activity is closing
	}
	
	// the possible play states  
	public static enum PlayState {
		started, //player is running
		stopped,
		hang
	}
	
	// volatile properties

	private volatile ActivityState viewerState = ActivityState.down;
	
	public ActivityState getViewerState() {
		return viewerState;
	}

	public void setViewerState(ActivityState viewerState) {
		this.viewerState = viewerState;
	}

	private volatile ActivityState entryState = ActivityState.down;
	
	public ActivityState getEntryState() {
		return entryState;
	}

	public void setEntryState(ActivityState entryState) {
		this.entryState = entryState;
	}
	

	/**
	 * Raw stored state; getPlayState may report hang in its place.
	 */
	private volatile PlayState playState = PlayState.stopped;
	
	
	//------ listeners of status changes ---------------------------------------------------------
	
	public interface IPlayStateListener {
		// the callback will be called when play state changed
		void onPlayStateChange(PlayerStatus playerStatus);
	}
	
	/**
	 * Guarded by listenersLock: additions take the write lock and notification iterates under the
	 * read lock.
	 */
	List<IPlayStateListener> playstateListeners = new ArrayList<IPlayStateListener>(2);
	ReadWriteLock listenersLock = new ReentrantReadWriteLock();
	
	/**
	 * Duplicate registrations are kept, and such a listener is notified once for each time it was
	 * added.
	 */
	public void addPlayStateListener(IPlayStateListener listerner) {
		listenersLock.writeLock().lock();
		try {
			playstateListeners.add(listerner);
		} finally {
			listenersLock.writeLock().unlock();
		}
	}
	
	/**
	 * Starts at 0, so a started player reads as hang until updateLastPlayingTime is first called.
	 */
	volatile long lastPlayTime = 0;
	
	/**
	 * Updates the last time the player was seen playing
	 */
	public void updateLastPlayingTime() {
		lastPlayTime = System.currentTimeMillis();
	}
	
	//updates playState and executes all play state listeners in case playsate has changed
	public void setPlayState(PlayState playState) {
		//check if playState is really changed
		if (!ObjectUtils.equals(this.playState, playState)) {
			// Listeners run on the calling thread while the read lock is held; a listener must not
			// call addPlayStateListener from its callback, because the read lock cannot be
			// upgraded to the write lock.
			this.playState = playState;
			
			//executes all play state listeners in case playsate has changed
			listenersLock.readLock().lock();
			try {
				for (IPlayStateListener l : playstateListeners) {
					l.onPlayStateChange(this);
				}
			} finally {
				listenersLock.readLock().unlock();
			}
		}
	}
	
	public PlayState getPlayState() {
		// Within 70 s of the last play report the stored state is returned as is; after that,
		// started becomes hang, and stopped or hang stay unchanged.
		if (System.currentTimeMillis() - lastPlayTime < 70000L) {
			return playState;
		}
		
		// a started player that has not reported playing for too long is considered hung
		return PlayState.started.equals(playState) ?
				PlayState.hang : 
				playState;
	}
	
	
	//------ download status status ---------------------------------------------------------------
	
	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}
	
	
	//------ json representation -----------------------------------------------------------------
	
	@Override
	public Map<String, Object> getStatusMap() {
		// Exposes only the app start time under the name returned by getStatusName.
		HashMap<String, Object> statuses = new HashMap<String, Object>();
		statuses.put("appStartTime", appStartTime);
		return statuses;
	}

	@Override
	public String getStatusName() {
		return "playerStatus";
	}
	
	public String getPlayerStatusJson() {
		//recomputes the json if none is cached or the cached one is older than the interval
		if (lastStatusJson == null || lastStatusRequest + STATUS_REQUEST_INTERVAL_MILLIS < System.currentTimeMillis()) {
			lastStatusRequest = System.currentTimeMillis();
			
			//fills the organized list of statuses
			List<IStatus> statusesList = new LinkedList<IStatus>();
			statusesList.add(downloadStatus);
			
			//organizes the statuses into named statuses maps
			HashMap<String, Object> statusesMap = new HashMap<String, Object>();
			for (IStatus status : statusesList) {
				statusesMap.put(status.getStatusName(), status.getStatusMap());
			}
			Gson gson = new Gson();
			// Builds a JSON object keyed by each status's name, with each status's map as the
			// value.
			return lastStatusJson = gson.toJson(statusesMap);
		}
		return lastStatusJson;
	}
	
}
