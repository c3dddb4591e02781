/*
 * Keeps the process-wide IAppContext in a static field, along with the backend path constants.
 * setInstance stores the first context it is given and refuses later ones unless force is set.
 * While no context is set, logger() falls back to a new ConsoleLogger, whereas sharedStore()
 * throws.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ConsoleLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;

/**
 * A globally access object accessed by using AppContext.getInstance()
 * 
 *
 */
public class AppContext {

	public static IAppContext getInstance() {
		return AppContext.instance;
	}

	public static ILogger logger() {
		return AppContext.instance != null ? AppContext.instance.getLogger()
				: new ConsoleLogger();
	}

	public static SharedStore sharedStore() {
		if (AppContext.instance != null) {
			return AppContext.instance.getSharedStore();
		} else {
			throw new RuntimeException(
					"AppContext instance is not initialized, review app lifecycle");
		}
	}


	private static IAppContext instance;

	/**
	 * Synchronized so two concurrent registrations cannot both see null; returns true only when
	 * implInstance was stored.
	 */
	protected synchronized static boolean setInstance(IAppContext implInstance,
			boolean force) {
		if (instance == null || force) {
			instance = implInstance;
			return true;
		} else
			return false;
	}

	// Backend server paths
	public static final String BACKEND_URL = "PlayerBackend/";
	/**
	 * These paths are relative and get appended to the server root, e.g. SCREEN_URL is
	 * "PlayerBackend/screen/screen/".
	 */
	public static final String SCREEN_URL = BACKEND_URL + "screen/screen/";
	public static final String SCREEN_PLAYLIST_URL = BACKEND_URL
			+ "screen/playlistItems/";
	public static final String CREATIVE_URL = BACKEND_URL + "creative/get/";
	public static final String CONTENT_URL = BACKEND_URL
			+ "creative/getcontent/";
	public static final String PREVIEW_URL = BACKEND_URL
			+ "creative/getpreview/";

	// Test settings
	public static boolean TEST_FORCE_UPDATE_SCREEN = false;
	/**
	 * The test switches are mutable statics shared by the whole process.
	 */
	public static int TEST_FORCE_UPDATE_INTERVAL = 12 * 1000;
	public static boolean TEST_FORCE_RELOAD_SCREEN = false;
	public static boolean TEST_FORCE_CACHED_RELOAD = false;
	public static boolean TEST_FORCE_VIDEO_TRANSITION_RELOAD = true;
	public static boolean TEST_IS_FIRST_LOAD = true;
}
