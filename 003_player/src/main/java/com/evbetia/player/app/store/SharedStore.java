/*
 * Gives the player typed access to its settings: each getter reads one key through the IEnvConf
 * with a built-in default, and several clamp or repair the value before returning it. Setters
 * write to the preference store taken from envConf.getPreferences() in the constructor, while most
 * reads go back through envConf, so the two objects share the settings between them. Derived
 * values convert units (seconds or minutes to milliseconds), bound ranges, or fall back to a
 * default when the stored value is unusable. The restart helpers combine the schedule times with
 * the current clock via StringDateUtil.
 */
package com.evbetia.player.app.store;

import com.google.common.net.InetAddresses;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.player.util.StringDateUtil;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Application settings store.
 */


public class SharedStore {

    public static final String PREF_START_AT_BOOT = "startAtBoot";

    public static final String PREF_DEBUG_SERVER = "debugServer";
    public static final String PREF_DEBUG_SERVER_PROFILE = "debugServerProfile";

    public static final String PREF_SCREEN_KEY = "screeenkey";
    public static final String PREF_DEFAULT_SCREEN_KEY = "defaultScreeenKey";
    public static final String PREF_SYNC_FREQ = "syncFrequency";

    public static final String PREF_DISPLAY_NOTIFICATIONS = "displayNotifications";
    public static final String PREF_WORK_OFFLINE = "workOffline";
    public static final String PREF_HIDE_ACTION_BAR = "hideActionBar";
    public static final String PREF_REQUESTED_ORIENTATION = "requestedOrientation";
    public static final String PREF_START_ON_INACTIVIY = "startOnInactivity";

    public static final String PREF_START_ON_INACTIVITY_INTERVAL = "startOnInactivityInterval";
    public static final String PREF_DISMISS_START_SCREEN = "dismissStartScreen";
    public static final String PREF_STOP_ON_TOUCH = "stopOnTouch";

    public static final String PREF_KEEP_SCREEN_ON = "keepScreenOn";
    public static final String PREF_START_FULL_SCREEN = "startFullScreen";

    public static final String PREF_RESTART_SCHEDULE_ENABLE = "restartScheduleEnable";
    public static final String PREF_RESTART_SCHEDULE_TIMES = "restartScheduleTimes";
    public static final String PREF_RESTART_SCHEDULE_TIMING_MODE = "restartScheduleTimingMode";
    public static final String PREF_RESTART_SCHEDULE_FORCE_DELAY = "restartScheduleForceDelay";
    public static final String PREF_RESTART_SCHEDULE_PLAYLIST_END = "playlistEnd";
    public static final String PREF_RESTART_SCHEDULE_ITEM_END = "playlistItemEnd";
    public static final String PREF_RESTART_KEEP_ALIVE = "restartKeepAlive";

    public static final String PREF_RECORD_LOGS_ON = "recordLogsEnabled";

    public static final String PREF_MANAGE_CONSOLE_ENABLE="manageConsoleEnable";
    public static final String PREF_MANAGE_CONSOLE_USER="manageConsoleUser";
    public static final String PREF_MANAGE_CONSOLE_PASSWORD="manageConsolePassword";
    public static final String PREF_MANAGE_CONSOLE_PORT="manageConsolePort";

    /**
     * Fallback console port, used both when no port is stored and when the stored one is outside 1
     * to 65535.
     */
    public static final Long PREF_MANAGE_CONSOLE_DEFPORT=18871L;


    public static final String PREF_BACKEND_APP_SERVER = "signage.backend.app";
    public static final String PREF_BACKEND_REPORT_SERVER = "signage.backend.report";
    public static final String PREF_BACKEND_MONITOR_SERVER = "signage.backend.monitor";

    public static final String PREF_STATIC_MEDIA_SERVER = "static.media.server";

    public static final String PREF_REPORTING_ENABLED = "reporting.enabled";
    public static final String PREF_REPORTING_INTERVAL = "reporting.interval";


    public static final String PREF_SCREEN_COLOR = "screenColorPref";


    public static final String PREF_VIDEO_TRANSITION_MODE="videoTransitionsMode";
    public static final String PREF_VIDEO_TRANSITION_MODE_AUTO="AUTO";


    public static final String PREF_ENABLE_SLIDESHOW_TRANSITIONS="enableSlideshowTransitions";


    public static final String PREF_ENABLE_ROLLINGTEXT_ACCELERATION="enableRollingTextAcceleration";




    public static final String PREF_AUTO_CLEAN_CACHE = "autoCleanCache";
    public static final String PREF_MIN_FREE_CACHE = "minFreeCache";
    public static final String PREF_MAX_FREE_CACHE = "maxFreeCache";
    public static final String PREF_MAX_FILE_AGE = "maxFileAge";

    public static final String PREF_RESUME_PLAYLIST ="resumePlaylist";
    public static final String PREF_RESUME_SLIDESHOW ="resumeSlideshow";
    public static final String PREF_START_FROM_CACHE ="startFromCache";
    public static final String PREF_START_ON_SLIDE_READY ="startOnSlideReady";




    public static final String PREF_SKIP_INCOMPLETE_SLIDES ="skipIncokmpleteSlide";
    public static final String PREF_SKIP_INCOMPLETE_SLIDES_NOTIFY ="skipIncokmpleteSlideNotify";
    public static final String PREF_RETRY_FAILED_DOWNLOADS="retryFailedDownloads";


    public static final String PREF_WEBVIEW_DEBUG ="webViewDebug";




    public static final String PREF_USE_EXTERNAL_CAMERA="useExternalCamera";
    public static final String PREF_EXTERNAL_CAMERA_IP="externalCameraIP";


    public static final String APP_DEBUG_FORCE = "app.debug.force";


    /**
     * Write target for the setters and the direct source of the restart schedule times; it is the
     * object envConf returned at construction.
     */
    IPropertyStore appPreferences;
    /**
     * Source for nearly all getters, and for the debug, brandless and default-value lookups.
     */
    IEnvConf envConf;



    public SharedStore(IEnvConf envConf) {
        appPreferences = envConf.getPreferences();
        this.envConf = envConf;
    }


    public IEnvConf getEnvConf() {
    	return envConf;
    }

    public void setScreenKey(String key) {
        appPreferences.putString(PREF_SCREEN_KEY, key);
    }

    public String getScreenKey() {
        // A non-empty screenKey entry in the configuration wins over the stored preference; it is
        // trimmed and cut at the first space, so "  AB12 extra" yields "AB12". A whitespace-only
        // override trims to an empty string and is still returned, with no fallback.
        String overrideKey = getEnvConf().getConfString("screenKey",null);
        String key;
        if (!StringUtils.isEmpty(overrideKey)) {
            key = overrideKey.trim();
            // limit to first word
            for (int i = 0; i < key.length(); i++) {
                if (key.charAt(i) == ' ') {
                    key = key.substring(0,i).trim();
                    break;
                }
            }
            return key;
        }

        // The stored key is trimmed and has newlines removed, then trailing characters that are
        // not letters or digits are dropped, so "AB12-." becomes "AB12"; a key made only of such
        // characters becomes empty.
        key = envConf.getString(PREF_SCREEN_KEY,"").trim().replace("\n","");
        // remove trailing non-alphanumeric characters
        while(!key.isEmpty() && !Character.isLetterOrDigit(key.charAt(key.length() - 1)) )
            key = key.substring(0,key.length()-1);
        // An empty key falls back to the default-key preference unless the environment is
        // brandless, in which case the empty string is returned.
        if (key.isEmpty() && !envConf.isBrandless())
        	key = envConf.getString(PREF_DEFAULT_SCREEN_KEY,"");
        return key;
    }

    /**
     * Both the default and, outside debug mode, the lowest allowed sync frequency.
     */
    static final Float DEF_SYNC_FREQ = 2F;

    public float getScreenSyncFrequency() {
        Float value = envConf.getFloat(PREF_SYNC_FREQ,DEF_SYNC_FREQ);

        // Outside debug any value below 2 is raised to 2 (0.5 becomes 2); in debug lower values
        // pass, and only zero or negatives become 1.
        if (!isDebug()) {
            if (value < DEF_SYNC_FREQ)
                value = DEF_SYNC_FREQ;
        } else if (value <= 0.0F) {
            value = 1F;
        }
        return value;
    }



    /**
     * Debug mode also relaxes the sync frequency floor in getScreenSyncFrequency.
     */
    public boolean isDebug() {
        return envConf.isDebug();
    }

    public boolean isDebugToolbarEnabled() {
        return isDebug();
    }

    public boolean isLogRecorderEnabled() {
        return envConf.getBool(PREF_RECORD_LOGS_ON,false);
    }

    public boolean isSlideshowTransitionEnabled() {
        return envConf.getBool(PREF_ENABLE_SLIDESHOW_TRANSITIONS,true);
    }


    public boolean isDebugServer() {
        return envConf.isDebugServer();
    }

    public void setIsDebugServer(Boolean isDebugServer) {
        envConf.setIsDebugServer(isDebugServer);
    }

    public boolean isWorkingOffline() {
        return envConf.getBool(PREF_WORK_OFFLINE,Boolean.FALSE);
    }

    public boolean isNotifyOn() {
        return envConf.getBool(PREF_DISPLAY_NOTIFICATIONS,Boolean.TRUE);
    }

    public boolean isFullScreen() {
        return envConf.getBool(PREF_HIDE_ACTION_BAR,Boolean.TRUE);
    }

    public boolean isAutoStart() {
        return envConf.getBool(PREF_START_AT_BOOT,Boolean.TRUE);
    }
    /**
     * Same lookup as the no-argument form, but the caller supplies the default used when nothing
     * is stored.
     */
    public boolean isAutoStart(Boolean startByDefault) {
        return envConf.getBool(PREF_START_AT_BOOT,startByDefault);
    }

    /**
     * Like the other setters, this writes to appPreferences, not through envConf.
     */
    public void setAutoStart(boolean autoStart) {
        appPreferences.putBoolean(PREF_START_AT_BOOT, autoStart);
    }

    public boolean isStartFullScreen() {
        return envConf.getBool(PREF_START_FULL_SCREEN,Boolean.FALSE);
    }

    public void setStartFullScreen(boolean isFullScreen) {
        appPreferences.putBoolean(PREF_START_FULL_SCREEN, isFullScreen);
    }

    public boolean isStartOnInactivity() {
        return envConf.getBool(PREF_START_ON_INACTIVIY,Boolean.FALSE);
    }

    public long getStartOnInactivityInterval() {
        // Stored in seconds with a floor of 5 and returned in milliseconds: 3 becomes 5 and
        // returns 5000, and the default 60 returns 60000.
        long secValue = envConf.getLong(PREF_START_ON_INACTIVITY_INTERVAL,60L);
        if (secValue < 5) {
            secValue = 5;
        }
        return secValue*1000L;
    }

    public boolean isDismissStartScreen() {
        return envConf.getBool(PREF_DISMISS_START_SCREEN,Boolean.FALSE);
    }


    public boolean isAutoCleanCache() {
        return envConf.getBool(PREF_AUTO_CLEAN_CACHE,Boolean.TRUE);
    }

    public long getMinFreeCache() {
        return envConf.getLong(PREF_MIN_FREE_CACHE,100L);
    }

    public long getMaxFreeCache() {
        return envConf.getLong(PREF_MAX_FREE_CACHE,500L);
    }

    public long getMaxFileAge() {
        return envConf.getLong(PREF_MAX_FILE_AGE,60L);
    }



    public boolean isStopOnTouch() {
        return envConf.getBool(PREF_STOP_ON_TOUCH,Boolean.FALSE);
    }


    public Set<String> getRestartScheduleTimes() {
        // Read straight from the preference store rather than through envConf; when no set is
        // stored, a fresh one-element set holding "00:30" is returned.
        Set<String> times = appPreferences.getStringSet(PREF_RESTART_SCHEDULE_TIMES,null);
        if (times == null) {
            times = new HashSet<>(1);
            times.add("00:30");
        }
        return times;
    }

    public boolean isRestartScheduleEnabled() {
        return envConf.getBool(PREF_RESTART_SCHEDULE_ENABLE,true);
    }

    public Calendar getNextRestartScheduleTime() {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE,2); // do not restart immediately - 2 minutes must be left
        // Zeroing the seconds puts the reference on a whole minute, so at 10:00:45 the reference
        // is 10:02:00, between one and two minutes ahead.
        now.set(Calendar.SECOND,0);
        return StringDateUtil.getNextScheduleHourTime(getRestartScheduleTimes(),now);
    }

    public boolean isScheduleRestartOnItem() {
        // Only the exact playlist-end mode value, which is also the default, returns false; the
        // item-end value or any unrecognised string returns true.
        String mode = envConf.getString(PREF_RESTART_SCHEDULE_TIMING_MODE, PREF_RESTART_SCHEDULE_PLAYLIST_END);
        return !PREF_RESTART_SCHEDULE_PLAYLIST_END.equals(mode);
    }

    public long getScheduleRestartForceDelay() {
        // The stored number is multiplied by 60000, so it counts minutes: it is at least 1, and
        // the default 60 returns 3,600,000 ms.
        long secValue = envConf.getLong(PREF_RESTART_SCHEDULE_FORCE_DELAY,60L);
        if (secValue < 1)
            secValue = 1;
        return secValue*1000L*60L;
    }



    public boolean isRestartKeepAlive() {
        return envConf.getBool(PREF_RESTART_KEEP_ALIVE,Boolean.TRUE);
    }



    public boolean isManageConsoleEnabled() {
        return envConf.getBool(PREF_MANAGE_CONSOLE_ENABLE,Boolean.FALSE);
    }

    public String getManageConsoleUser() {
        return envConf.getString(PREF_MANAGE_CONSOLE_USER,null);
    }

    public String getManageConsolePassword() {
        return envConf.getString(PREF_MANAGE_CONSOLE_PASSWORD,null);
    }

    public int getManageConsolePort() {
        // A stored 0, a negative value or anything above 65535 is logged as a warning and replaced
        // by the default port; the Long is narrowed to int only once it is known to fit.
        Long port = envConf.getLong(PREF_MANAGE_CONSOLE_PORT,PREF_MANAGE_CONSOLE_DEFPORT);
        if (port <=0 || port > 65535) {
            AppContext.logger().warn(this, "invalid console port "+port);
            return PREF_MANAGE_CONSOLE_DEFPORT.intValue();
        }
        return port.intValue();
    }

    public Boolean keepScreenOn() {
        return envConf.getBool(PREF_KEEP_SCREEN_ON,Boolean.FALSE);
    }

    public void setKeepScreenOn(boolean keep) {
        appPreferences.putBoolean(PREF_KEEP_SCREEN_ON,keep);
    }


    public Integer getScreenColor() {
        // Only the low 32 bits of the stored long are kept and the top byte is forced to 0xFF, so
        // a stored 0x336699 returns 0xFF336699 and the default 0 returns 0xFF000000.
        Long color = envConf.getLong(PREF_SCREEN_COLOR,0L);
        return color.intValue() | 0xFF000000;
    }


    public boolean isUseExternalCamera() {
        return envConf.getBool(PREF_USE_EXTERNAL_CAMERA,Boolean.FALSE);
    }

    public String getExternalCameraIP() {
        // InetAddresses.isInetAddress accepts only IPv4 or IPv6 literals, so a host name such as
        // camera.local is rejected and the value from envConf.getDefaults() is used instead, with
        // the same built-in address as its own fallback.
        String currentIP = envConf.getString(PREF_EXTERNAL_CAMERA_IP,"192.168.2.210");
        boolean isValid =  InetAddresses.isInetAddress(currentIP);

        if (isValid) {
            return currentIP;
        } else {
            return envConf.getDefaults().getString(PREF_EXTERNAL_CAMERA_IP,"192.168.2.210");
        }

    }



    public boolean isResumePlaylist() {
        return envConf.getBool(PREF_RESUME_PLAYLIST,false);
    }

    public boolean isResumeSlideshow() {
        return envConf.getBool(PREF_RESUME_SLIDESHOW,false);
    }

    public boolean isStartFromCache() {
        return envConf.getBool(PREF_START_FROM_CACHE,false);
    }

    public boolean isWebViewDebugEnabled() {
        return envConf.getBool(PREF_WEBVIEW_DEBUG,false);
    }

    public boolean isStartOnSlideReady() {
        return envConf.getBool(PREF_START_ON_SLIDE_READY,false);
    }

    public boolean isSkipIncompleteSlides() {
        return envConf.getBool(PREF_SKIP_INCOMPLETE_SLIDES,true);
    }

    public boolean isSkipIncompleteSlidesNofity() {
        return envConf.getBool(PREF_SKIP_INCOMPLETE_SLIDES_NOTIFY,true);
    }

    public boolean isRetryFailedDownloads() {
        return envConf.getBool(PREF_RETRY_FAILED_DOWNLOADS,true);
    }

    public boolean isRollingTextAccelerated() {
        return envConf.getBool(PREF_ENABLE_ROLLINGTEXT_ACCELERATION,true);
    }

    public String getRequestedOrientation() {
        return envConf.getString(PREF_REQUESTED_ORIENTATION,null);
    }
}
