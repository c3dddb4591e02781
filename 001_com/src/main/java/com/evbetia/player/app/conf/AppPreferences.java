/*
 * Builds the settings model behind the preferences screen as an ordered list of categories, each
 * handed to the constructors of the typed preferences created against it. The constructor creates
 * categories in display order through createCategory, which appends to the list that getCategories
 * returns. Some preferences are created disabled or read-only, and others have their enabled state
 * bound to a switch's value. Two more categories appear only when the environment configuration
 * reports debug mode.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.conf.preference.ActionPreference;
import com.evbetia.player.app.conf.preference.ColorPreference;
import com.evbetia.player.app.conf.preference.LongPreference;
import com.evbetia.player.app.conf.preference.MultiSelectPreference;
import com.evbetia.player.app.conf.preference.NumberPreference;
import com.evbetia.player.app.conf.preference.Preference;
import com.evbetia.player.app.conf.preference.PreferenceCategory;
import com.evbetia.player.app.conf.preference.SelectPreference;
import com.evbetia.player.app.conf.preference.SwitchPreference;
import com.evbetia.player.app.conf.preference.TextPreference;
import com.evbetia.player.app.view.preference.TextPreferenceEditFactory;
import com.evbetia.player.util.StringDateUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

public class AppPreferences {

	/**
	 * Shows the device id from player info as both the default and the current value. Writes are
	 * dropped, so the id cannot be changed from the settings screen.
	 */
	static class PlayerIdEditFactory extends TextPreferenceEditFactory {

		@Override
		protected String getDefaultValue(Preference<String> pref, IAppContext ctx) {
			return ctx.getPlayerInfo().getPlayerId();
		}

		@Override
		protected void setSettingValue(IAppContext ctx, Preference<String> pref, String value, String defaultValue) {
			// no id modification on runtime
		}

		@Override
		protected String getSettingValue(IAppContext ctx, Preference<String> pref) {
			return ctx.getPlayerInfo().getPlayerId();
		}
	}
	
	/**
	 * Routes reads and writes of the name preference to player info, using the player's default
	 * name as the default value.
	 */
	static class PlayerNameEditFactory extends TextPreferenceEditFactory {

		@Override
		protected String getDefaultValue(Preference<String> pref, IAppContext ctx) {
			return ctx.getPlayerInfo().getDefaultPlayerName();
		}

		@Override
		protected void setSettingValue(IAppContext ctx, Preference<String> pref, String value, String defaultValue) {
			ctx.getPlayerInfo().setPlayerName(value);
		}

		@Override
		protected String getSettingValue(IAppContext ctx, Preference<String> pref) {
			return ctx.getPlayerInfo().getPlayerName();
		}
	}
	
	
	/**
	 * Filled only by createCategory, so list order equals the order of the createCategory calls
	 * below.
	 */
	List<PreferenceCategory> categories = new ArrayList<PreferenceCategory>();

	public AppPreferences(IAppContext appContext) {

		// Read once: it changes the sync-frequency arguments and decides whether the Advanced and
		// Debug categories are built.
		boolean isDebug = appContext.getEnvConf().isDebug();
		
		PreferenceCategory player = createCategory("player", "Player");
		new TextPreference(player, "playerName", "Name", "Display label for monitoring and reporting (empty to generate automatically)", 
			new PlayerNameEditFactory());
		// Made non-editable as well, matching the factory that ignores writes.
		new TextPreference(player, "playerId", "ID", "Player device id",
			new PlayerIdEditFactory())
			.isEditable().set(false);

		PreferenceCategory display = createCategory("display", "Display");
		new SwitchPreference(display, "startFullScreen", "Full screen", "Play full screen (or double click or enter during play to switch)");
		new SwitchPreference(display, "displayNotifications", "Display Notifications", "Display notifications and warnings during play");
		new SwitchPreference(display, "enableSlideshowTransitions", "Slideshow transitions",  "Allow transition effects between widgets inside slideshow");
		new ColorPreference(display, "screenColorPref", "Screen color", "Background color behind slides and transitions");

        PreferenceCategory connectivity = createCategory("connectivity", "Connectivity");
        // The first and last numeric arguments depend on debug mode: 0.1 and 0.1 in debug, 2 and 1
        // otherwise. The middle one is Float.MAX_VALUE.
        new NumberPreference(connectivity, "syncFrequency", "Sync frequency", "Playlist update frequency in minutes",
        	isDebug ? 0.1f : 2.f, Float.MAX_VALUE, isDebug ? 0.1f : 1.f);
		new SwitchPreference(connectivity, "workOffline", "Work offline", "Disable server access and load content from cache");
		new SwitchPreference(connectivity, "retryFailedDownloads", "Retry Failed Downloads", "Retry incomplete or failed downloads");
		
		PreferenceCategory startMode = createCategory("startMode", "Start Mode");
		new SwitchPreference(startMode, "resumePlaylist", "Resume playlist", "Start playing from last played slide");
		new SwitchPreference(startMode, "resumeSlideshow", "Resume slideshow", "Start slideshow from last played widget");
		new SwitchPreference(startMode, "startFromCache", "Start from cache", "Start playing from cache and update in background"); 
		new SwitchPreference(startMode, "startOnSlideReady", "Start on slide ready", "Do not wait for all slides to complete load on start");

		PreferenceCategory playMode = createCategory("playMode", "Play Mode");
		new SwitchPreference(playMode, "skipIncokmpleteSlide", "Skip incomplete slides", "If slide is not ready or has an error, skip to next slide");
		new SwitchPreference(playMode, "skipIncokmpleteSlideNotify", "Notify on slide skip", "Show notification on incomplete slide skip (if global notifications are on)");
		// These three play-mode switches are created disabled.
		new SwitchPreference(playMode, "startOnInactivity", "Restart on inactivity", "Start player application when there is no user activity").isEnabled().set(false);
		new SwitchPreference(playMode, "stopOnTouch", "Dismiss on click", "Exit application on touch or click").isEnabled().set(false);
		new SwitchPreference(playMode, "keepScreenOn", "Keep screen on", "Prevent screen off, sleep or hibernate while playing").isEnabled().set(false); 
		

		PreferenceCategory reliability = createCategory("reliability", "Reliability");
		new SwitchPreference(reliability, "restartKeepAlive", "Keep alive", "Restart the player if not responsive");
		// Kept in a variable because its value drives the enabled state of the three schedule
		// preferences that follow.
		SwitchPreference restartScheduleEnable = 
			new SwitchPreference(reliability, "restartScheduleEnable", "Daily restart", 
				"Restart the player at predefined times to enhance stability on buggy devices");
		// LinkedHashMap keeps the order produced by createHourlyIntervals, and each interval
		// string is both the stored key and the label.
		Map<String, String> schedMap = new LinkedHashMap<String, String>();
		for (String i : StringDateUtil.createHourlyIntervals(true)) {
			schedMap.put(i, i);
		}
		// While the daily restart switch is off, the restart times are disabled along with the
		// timing mode and force delay below.
		new MultiSelectPreference(reliability, "restartScheduleTimes", "Restart Schedule",
				"Application restart times (if started in 2 minutes or less before time, next one is used)", schedMap)
			.bindEnabled(restartScheduleEnable.value());
		
		// Keys are the stored values and the map values are the labels shown, listed in insertion
		// order.
		Map<String, String> choices = new LinkedHashMap<String, String>();
		choices.put("playlistItemEnd", "On slide completion");
		choices.put("playlistEnd", "On playlist completion");
		new SelectPreference(reliability, "restartScheduleTimingMode", "Restart Timing",
				"Restart at playlist completion or slide completeion", choices)
			.bindEnabled(restartScheduleEnable.value());

		new LongPreference(reliability, "restartScheduleForceDelay", "Force Delay", "Minutes to wait before restart even if playlist or slide did not complete",
				1, 300, 1, 60)
			.bindEnabled(restartScheduleEnable.value());
		
		
		PreferenceCategory cacheControl = createCategory("cacheControl", "Cache Control");
		
		// The handler sets a status message, runs clearCacheDir on a separate named thread, and
		// posts the outcome back with Platform.runLater. JavaFX expects UI updates on its
		// application thread.
		new ActionPreference(cacheControl, "clearCacheAction", "Clear cache", "Clear all downloaded content and cached data",
			(preferences, context, status) -> {
				status.setAction("Clearing cache...");
				// clear in separate thread to avoid pref view freeze
				new Thread(() -> {
						// Captured as an effectively final local so the runLater lambda can read
						// it.
						boolean success = context.getCacheManager().clearCacheDir();
						Platform.runLater(() -> {
								if (success) {
									status.setStatus("Cache cleared");
								} else {
									status.setError("Error clearing cache directory");
								}
						});
					}, "ClearCacheActionThread").start();
			}); 
			
		new SwitchPreference(cacheControl, "autoCleanCache", "Automatic cache cleanup", "Clean unused media when free space approaches minimum size"); 
		// minFreeCache and maxFreeCache are separate preferences with separate bounds; nothing
		// here ties one to the other.
		new LongPreference(cacheControl, "minFreeCache", "Minimum free cache", 
				"Available space in MB to trigger the cleanup of unused media files", 10, 500, 10, 100); 
		new LongPreference(cacheControl, "maxFreeCache", "Maximum free cache", 
				"Sufficient free space to skip the cleanup process", 10, Integer.MAX_VALUE, 10, 500); 
		new LongPreference(cacheControl, "maxFileAge", "Max file age", 
				"Remove media files that were unused for the given number of days", 1, Integer.MAX_VALUE, 1, 60); 

		// Only when isDebug is true do the Advanced and Debug categories and their preferences
		// exist.
		if (isDebug) {
			PreferenceCategory advanced = createCategory("advanced", "Advanced");
			new SwitchPreference(advanced, "useExternalCamera", "Face recognition", 
				"Use camera for face recognition playlist triggering");

			PreferenceCategory debug = createCategory("debug", "Debug");
			Preference<Boolean> debugSrvSwitch = 
					new SwitchPreference(debug, "debugServer", "Debug server", "Use debug server");
			Preference<String> debugSrvProfile = 
					new TextPreference(debug, "debugServerProfile", "Server profile", "Current server profile");
			// The server profile is read-only and is enabled only while the debug server switch is
			// on.
			debugSrvProfile.bindEnabled(debugSrvSwitch.value()).isEditable().set(false);
			new SwitchPreference(debug, "recordLogsEnabled", "Record logs", "Record and store player logs").isEnabled().set(false);
			// Created disabled, and its handler only reports that no logs were recorded.
			new ActionPreference(debug, "exportLogsAction", "Export and clear logs", "Save logs zip and remove log files",
					(pref, ctx, status) -> {
						status.setStatus("No logs recorded");
					}).isEnabled().set(false);
			
			new SwitchPreference(debug, "webViewDebug", "WebView debug", "Turn on logging and debugging of web page based widgets");
		}

	}

	/**
	 * Uses the category name as the icon and appends " preferences" to the title. For example,
	 * ("player", "Player") gives icon "player" and description "Player preferences".
	 */
	private PreferenceCategory createCategory(String category, String title) {
		return createCategory(category, title, category, title + " preferences");
	}

	/**
	 * Appends to categories, so each call adds one entry at the end of the displayed order.
	 */
	private PreferenceCategory createCategory(String category, String title, String titleIcon, String desc) {
		PreferenceCategory pc = new PreferenceCategory(category, title, titleIcon, desc);
		categories.add(pc);
		return pc;
	}
	
	/**
	 * Returns the field itself, so changes made through it affect this object's list.
	 */
	public List<PreferenceCategory> getCategories() {
		return categories;
	}
	
}
