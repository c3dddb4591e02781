/*
 * Desktop app context: initFromApp creates the single instance, registers it with AppContext and
 * runs init. Init locks a profile directory for an instance id, opens three property stores,
 * builds the environment configuration and shared store, then sets up storage and player info. The
 * interprocess file lock in runLock keeps other processes off that profile until
 * shutdownAllServices has saved the stores and released it. The class also starts and stops the
 * HTTP manage console, holds the fast-start and restart-on-exit flags, and reports memory and
 * folder sizes.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.console.http.HttpConsoleServer;
import com.evbetia.player.app.conf.exception.InstanceLockError;
import com.evbetia.player.app.log.ConsoleLogger;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.util.JavaFileUtil;
import com.evbetia.player.platform.util.win.WinUtil;
import com.evbetia.util.InterprocessFileLock;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;

import org.apache.commons.lang.StringUtils;

/**
 * App context implementation for the Java environment with JavaFX UI.
 *
 */
public class JavaAppContext extends AppContextBase implements IJavaAppContext {
	
	public static final String DEFAULT_PLAYER_NAME = "SignageFX";
	
	ILogger logger = new ConsoleLogger().setDebug(true);
	String instanceId = DEFAULT_INSTANCE_ID;
	String playerName = DEFAULT_PLAYER_NAME;
    
	/**
	 * Assigned only by initFromApp, after init has completed.
	 */
	protected static IJavaAppContext instance;

	PersistentStore appPreferences;
	PersistentStore runtimeStore;
	PersistentStore playerProfileProperties;

	public static IJavaAppContext getInstance() {
        return instance;
    }


	
	/**
	 * If AppContext refuses the new object, a warning with a stack trace is logged and the current
	 * value of instance is returned unchanged. If init throws, the exception propagates before
	 * instance is assigned.
	 */
	public static synchronized IJavaAppContext initFromApp(AppInvokeParams params) throws Exception {
    	JavaAppContext appContextImpl = new JavaAppContext();
		if (AppContext.setInstance(appContextImpl, false)) {
			appContextImpl.init(params);
			instance = appContextImpl;
		} else {
			AppContext.logger().warn(appContextImpl.getClass(), "already initialized, not supposed to be called here", new Exception("call stack trace:"));
		}
	    return instance;
	}

    void init(AppInvokeParams params) throws Exception {

    	// Empty or null ids fall back to "default". Outside the auto path, that value is the one
    	// locked below.
    	if (StringUtils.isEmpty(params.getInstanceId())) {
    		instanceId = DEFAULT_INSTANCE_ID;
    	}

		if (params.isFastStart()) {
			setFastStart();
		}

		File profileDirectory = null;
    	// With an explicit id, the profile is locked with the requested timeout, and a lock
    	// failure leaves init through InstanceLockError.
    	if (!AppInvokeParams.CMD_VALUE_AUTO.equals(params.getInstanceId())) {
    		if (params.getInstanceId() != null) {
	    		instanceId = params.getInstanceId();
    		}
    		profileDirectory = lockProfile(instanceId, params.getLockTimeout());
    	} else {

    		// Auto mode first tries "default" with a zero timeout and ignores failure. For
    		// example, if "default" and "player0" are held, the loop below locks "player1".
    		try {
    			instanceId = DEFAULT_INSTANCE_ID;
    			profileDirectory = lockProfile(instanceId, 0L);
    		} catch (InstanceLockError ex) {
    			;
    		}
    		
    		if (profileDirectory == null) {
    			logger.debug(this, "default profile is busy, trying other profiles");
    			int MAX_INSTANCES = 100;
    			// Tries player0 to player99, each with a zero timeout, and stops at the first lock
    			// obtained.
    			for (int i = 0; i < MAX_INSTANCES; ++i) {
    				instanceId = new StringBuilder("player").append(Integer.toString(i)).toString();
    				try {
    	    			profileDirectory = lockProfile(instanceId, 0);
    					break;
    				} catch (InstanceLockError ex) {
    					;
    				}
    			}
    			// If all 100 are busy, the code waits on "player101" with the requested timeout,
    			// and a failure there propagates.
    			if (profileDirectory == null) {
    				instanceId = new StringBuilder("player").append(Integer.toString(MAX_INSTANCES + 1)).toString();
    				profileDirectory = lockProfile(instanceId, params.getLockTimeout());
    			}
    		}
    	}

		logger.debug(this, new StringBuilder("running with profile ").append(instanceId).toString());
        // Data lives under user.home/SignageFX/<instanceId>. The two app stores go in its conf
        // folder, and .profile.ini goes in the profile directory's conf folder.
        File storageRoot = createPlayerDataDirectory();
		appPreferences = new PersistentStore(this, getOrCreateConfFile(storageRoot, "player.properties"), true) ;
        runtimeStore = new PersistentStore(this, getOrCreateConfFile(storageRoot, "player_runtime.properties"), true);
        playerProfileProperties = new PersistentStore(this, getOrCreateConfFile(profileDirectory, ".profile.ini"), true);
		
    	// Order matters: the env conf is built over appPreferences, and the shared store over the
    	// env conf. The screen key is put after loadDefault and before initConf reads the
    	// configuration.
    	JavaEnvConf appEnvConf = new JavaEnvConf(this, appPreferences);
    	sharedStore = new SharedStore(appEnvConf);
    	serverUrl = null;
    	appEnvConf.loadDefault();
    	if (params.getScreenKey() != null)
    		appEnvConf.getConfiguration().putString(AppInvokeParams.CMD_PARAM_SCREEN_KEY, params.getScreenKey());
    	initConf(sharedStore, runtimeStore, appEnvConf);
    	    
    	isMainProcess = true;
    	processLabel = "javafxMain";
		
        // Called only when reporting is enabled, and their return values are not kept.
        if (isReportingEnabled()) {
        	getMonitorReportUrl();
        	getMediaReportUrl();
        }

        initStorage(storageRoot);
        
        // Player info is backed by the per-profile properties, so each instance id has its own
        // player identity.
        JavaPlayerInfo playerInfo = new JavaPlayerInfo();
        playerInfo.init(this, playerProfileProperties);
        initInfo(playerInfo, isMainProcess, processLabel);
    }

	@Override
	public void shutdownAllServices() {
		logger.info(this, "shutting down context services");
		try {
			logger.info(this, "flushing stores");
			appPreferences.save();
			runtimeStore.save();
			playerProfileProperties.save();
		} catch (Exception ex) {
			logger.error(this, "error persisting properties", ex);
		}
		super.shutdownAllServices();
		unlockProfile();
	}


    /**
     * Creates the conf subfolder and an empty file if needed. The File is returned even when
     * creation failed, after the error has been printed and shown as a screen notification.
     */
    private File getOrCreateConfFile(File directory, String name) {
		File d = new File(directory, "conf");
		if (!d.exists()) {
			d.mkdirs();
		}
		File f = new File(d, name);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				String msg = new StringBuilder("can't create file ").append(name).append(" in ").append(d).toString();
				System.err.println(msg);
				e.printStackTrace();
				Platform.UI.showScreenNotification(null, msg);
			}
		}
		return f;
	}

    /**
     * Holds the lock on the current profile's .lock file, and is null when no profile is locked.
     */
    InterprocessFileLock runLock;
    
	/**
	 * The directory is derived from the instanceId field through createPlayerProfileDirectory, so
	 * init assigns the field before each call. Any previous lock is released first, which keeps
	 * the probing loop from holding several profiles.
	 */
	private File lockProfile(String instanceId, long lockTimeout) throws InstanceLockError  {
		try {
			unlockProfile();
			File profileDirectory = createPlayerProfileDirectory();
			runLock = new InterprocessFileLock(new File(profileDirectory, ".lock"));
			runLock.lockWrite(lockTimeout);
			return profileDirectory;
		} catch (Exception ex) {
			// Any failure, including directory creation, releases the lock and surfaces as
			// InstanceLockError.
			unlockProfile();
			throw new InstanceLockError(ex);
		}
	}
	
	/**
	 * Does nothing if no lock is held, so repeated calls are harmless. It logs the release line
	 * either way.
	 */
	private void unlockProfile() {
		if (runLock != null) {
			try {
				runLock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			runLock = null;
		}
		logger.info(this, "run lock released");
    }

	public IPropertyStore getProfileProperties() {
		return playerProfileProperties;
	}

    private File createPlayerDataDirectory() throws IOException {
        File fileRoot = new File(System.getProperty("user.home"), new StringBuilder(playerName).append("/").append(instanceId).toString());
        // mkdirs returns false when the directory already exists, so only a missing directory
        // after the call counts as an error.
        if (!fileRoot.mkdirs()) {
        	if (!fileRoot.exists()) {
        		throw new IOException(new StringBuilder("can't create data directory ").append(fileRoot).toString());
        	}
        }
		return fileRoot;
	}
    
    private File createPlayerProfileDirectory() throws IOException {
        // Profiles live in user.home/.signage/<instanceId>.
        File profileDir = new File(System.getProperty("user.home"), new StringBuilder(".signage/").append(instanceId).toString());
        if (!profileDir.mkdirs()) {
        	if (!profileDir.exists()) {
        		throw new IOException("can't create profile directory");
        	}
        }
        // Setting the DOS hidden attribute throws UnsupportedOperationException on file systems
        // without that view, and that exception is ignored. Other IO errors still propagate.
        try {
        	// optional
        	Files.setAttribute(profileDir.toPath(), "dos:hidden", Boolean.TRUE);
        } catch (UnsupportedOperationException ex) {
        	;
        }
        return profileDir;
	}
    
    public long getAvailableSpace(File folder) {
		return folder.getFreeSpace();
	}
    
	/**
	 * If the walk fails, 200000000 bytes is returned in place of a measured size.
	 */
	public long getFolderSize(File folder) {
		try {
			return JavaFileUtil.getFolderSize(folder.toPath());
		} catch (Exception ex ) {
			AppContext.logger().error(this, "error calculating free space on folder " + folder, ex);
		}
		return 200*1000*1000; // arbitrary 200 Mb to save media files
	}


    @Override
    public ILogger getLogger() {
    	return logger;
    }
    
    @Override
    public void displayNotification(String tag, int id, int icon, String title, String message) {
		getLogger().warn(this, "displayNotification not implemented");
    }


	@Override
	public void keepScreenOn(boolean keep) {
		
	}


	@Override
	public boolean enableLogRecording(boolean value, boolean force) {
		return false;
	}


	@Override
	public boolean enableRestartKeepAlive(boolean value, boolean force) {
		return false;
	}


	HttpConsoleServer manageConsole;

	/**
	 * Starts the console on the manageConsolePort setting, or stops it; force restarts a running
	 * one. Returns whether it runs.
	 */
	@Override
	public synchronized boolean enableManageConsole(boolean value, boolean force) {
		// Stops a running console when disabling or when force is set. Calling with value=true and
		// force=false while one is running leaves it untouched.
		if (manageConsole != null && (!value || force)) {
			manageConsole.terminate();
			manageConsole = null;
		}
		if (value && manageConsole == null) {
			try {
				manageConsole = new HttpConsoleServer(this, sharedStore.getManageConsolePort(),
						sharedStore.getManageConsoleUser(), sharedStore.getManageConsolePassword());
				manageConsole.start();
			} catch (IOException ex) {
				logger.error(this, "can't start manage console", ex);
				manageConsole = null;
			}
		}
		return manageConsole != null;
	}

	
	private int[] envSeed = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	@Override
	public int[] getEnvSeed() {
		return envSeed;
	}
	
	/**
	 * Reads the "confBin" object as a String array, with the defaults entry as fallback, and
	 * returns element i. An index outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public String getConfBin(int i) {
		return ((String[])getEnvConf().getConfObject("confBin", getEnvConf().getDefaults().get("confBin")))[i];
	}

	/**
	 * 1048576 bytes; for example, 52428800 bytes prints as 50.
	 */
	private static final float MB = 1024*1024f;
	private static DecimalFormat df = new DecimalFormat();

	/**
	 * Appends to the caller's builder. Process memory is included only on Windows, and the heap
	 * figures are always appended.
	 */
	public void printMemoryInfo(StringBuilder debugText) {
		if (OsUtil.isWindows()) {
			debugText.append("Process: ");
			debugText.append(df.format(WinUtil.getProcessMemory()/MB));
			debugText.append(" ");
		}
		
    	debugText.append("Java heap: ");
    	// Used heap is total minus free memory.
    	debugText.append(df.format((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MB));
		debugText.append(" Used / ");
    	debugText.append(df.format(Runtime.getRuntime().totalMemory() / MB));
    	debugText.append(" Alloc / ");
    	debugText.append(df.format(Runtime.getRuntime().maxMemory() / MB));
		debugText.append(" Max (Mb)");

	}

	@Override
	public IPlayerApiServiceClient getPlayerApi() {
		// A new client is built on every call.
		return new JavaPlayerApiServiceClient(this);
	}

	
	@Override
	public IMediaProcessor getMediaPreprocessor() {
		return null;
	}

	@Override
	public String getInstanceId() {
		return instanceId;
	}
	
	/**
	 * Volatile so a value set on one thread is seen by others.
	 */
	volatile boolean isFastStart = false;
	@Override
	public boolean clearFastStart() {
		boolean result = isFastStart;
		isFastStart = false;
		return result;
	}

	@Override
	public void setFastStart() {
		isFastStart = true;
	}
	
	@Override
	public boolean isFastStart() {
		return isFastStart;
	}


	/**
	 * Volatile for the same reason as isFastStart.
	 */
	volatile boolean isRestart = false;
	@Override
	public void setRestartOnExit(boolean restart) {
		isRestart = restart;
	}
	
	@Override
	public boolean isRestartOnExit() {
		return isRestart;
	}
}
