/*
 * Builds the environment configuration for the jar build. loadDefault first puts built-in values
 * into defaultProperties and the five confBin strings, then reads conf/env.properties and,
 * optionally, conf/local.env.properties from the classpath through the inherited
 * loadConfiguration, and only then reads the flags that depend on the merged values. The local
 * resource is applied after the required one. isBrandless and isDebug keep their initial false
 * until loadDefault has run.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.IPropertyStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** EnvConf for Java platform (jar) */
public class JavaEnvConf extends AppEnvConf implements com.evbetia.player.app.conf.IEnvConf {

	public JavaEnvConf(IAppContext appContext, IPropertyStore appProperties) {
		super(appContext, appProperties);
	}

	boolean isBrandless = false;

	boolean isDebug = false;

	/**
	 * Always includes the optional local resource.
	 */
	protected void loadDefault(){
		loadDefault(true);
	}

	/**
	 * The order matters: the built-in defaults and env values come first, then the resources, and
	 * only after that are debugServer and app.debug.force read, so the resource values decide
	 * forceDebugServer. With loadLocalConf false, conf/local.env.properties is skipped.
	 */
	@SuppressWarnings("boxing")
	protected void loadDefault(boolean loadLocalConf){
		isBrandless = true;

		isDebug = true;

		// The cast selects the String overload of put for the null value; this entry goes into
		// confProperties, not defaultProperties.
		confProperties.put("defaultScreeenKey", (String)null);

		// isDebug was set to true just above, so this always stores 1f.
		defaultProperties.put("syncFrequency", isDebug ? 1f : 2f);
		defaultProperties.put("dev.syncFrequency", 1f);
		defaultProperties.put("startAtBoot", Boolean.FALSE);
		defaultProperties.put("startOnInactivity", Boolean.FALSE);
		defaultProperties.put("dismissStartScreen", Boolean.FALSE);
		defaultProperties.put("stopOnTouch", Boolean.FALSE);
		defaultProperties.put("keepScreenOn", Boolean.FALSE);

		defaultProperties.put("autoCleanCache", Boolean.TRUE);
		defaultProperties.put("minFreeCache", 100L);
		defaultProperties.put("maxFreeCache", 500L);
		defaultProperties.put("maxFileAge", 60L);

		defaultProperties.put("restartKeepAlive", Boolean.TRUE);

		defaultProperties.put("restartScheduleEnable", Boolean.TRUE);
		// A LinkedHashSet keeps insertion order for the single default restart time.
		Set<String> restartTimes = new java.util.LinkedHashSet<String>(1);
		restartTimes.add("00:30");
		defaultProperties.putStringSet("restartScheduleTimes", restartTimes);
		defaultProperties.putString("restartScheduleTimingMode", "playlistItemEnd");
		defaultProperties.putLong("restartScheduleForceDelay", 60L);

		defaultProperties.put("screenColorPref", 0x0L);

		defaultProperties.put("displayNotifications", Boolean.TRUE);
		defaultProperties.put("enableSlideshowTransitions", Boolean.TRUE);
		defaultProperties.put("retryFailedDownloads", Boolean.TRUE);
		defaultProperties.put("skipIncokmpleteSlide", Boolean.TRUE);
		defaultProperties.put("skipIncokmpleteSlideNotify", Boolean.TRUE);

		defaultProperties.put("resumePlaylist", Boolean.FALSE);
		defaultProperties.put("resumeSlideshow", Boolean.FALSE);

		defaultProperties.put("externalCameraIP", "192.168.2.210");
		defaultProperties.put("useExternalCamera", Boolean.FALSE);

		defaultProperties.put("debugServerProfile", "test");

		initEnvValues();

		// A missing env.properties throws a RuntimeException, which aborts loadDefault before the
		// debug flags are read.
		loadFromResource("conf/env.properties", true);

		if(loadLocalConf){
			loadFromResource("conf/local.env.properties", false);
		}

		// If no loaded property sets debugServer, this is false.
		forceDebugServer = confProperties.getBoolean("debugServer", false);

		// This can only turn isDebug on, never off.
		if(getBool("app.debug.force", false)){
			isDebug = true;
		}

		// The guard avoids walking every confProperties entry unless debug logging is enabled for
		// this object.
		if(AppContext.logger().isDebug(this)){
			ILogger log = AppContext.logger();

			log.debug(this, "["+appContext.getProcessLabel()+"]"+"==== loaded default configuration ========");
			for(Map.Entry<String,?> entry : confProperties.getAll().entrySet()){
				log.debug(this, "["+appContext.getProcessLabel()+"]"+" "+entry.getKey()+"="+entry.getValue());
			}
		}
	}

	/**
	 * Load the AppConfig properties from the specified classpath resource
	 * @param path - the path of the resource
	 * @param isRequired - if true a RuntimeException is thrown if the resource is not found
	 */
	protected void loadFromResource(String path, boolean isRequired){
		// The inner try-with-resources closes the stream. The outer catch wraps every failure,
		// including the "resource not found" thrown for a required resource, into a
		// RuntimeException naming the path. An optional resource that is absent is silently
		// ignored.
		try {
			try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)){
				if(in!=null){
					loadConfiguration(in);
				} else if (isRequired){
					throw new RuntimeException("resource not found");
				}
			}
		} catch (Exception ex){
			throw new RuntimeException("error loading configuration from resource:"+path+" - "+ex.getMessage(), ex);
		}
	}

	/**
	 * Load the AppConfig properties from the specified filename
	 * @param file - the file containing the configuration
	 * @param isRequired - if true a RuntimeException is thrown if the file cannot be loaded
	 */
	protected void loadFromFile(File file, boolean isRequired){
		// For a required file, any failure to open or load is rethrown with the file name. For an
		// optional file, the outer catch swallows every failure, so the call returns without
		// throwing.
		try {
			ILogger log = AppContext.logger();
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
			} catch (Exception ex){
				if(isRequired){
					throw new RuntimeException("file not found");
				}
			}
			log.info(this, "["+AppContext.getInstance().getProcessLabel()+"]"+" loading properties from assets/"+file.getAbsolutePath());
			try {
				loadConfiguration(in);
			} finally {
				// The stream is closed even when loadConfiguration throws.
				in.close();
			}
		} catch (Exception ex){
			if(isRequired){
				throw new RuntimeException("cant load required configuration from "+file+" - "+ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Stores the five fixed strings as a String[] under confBin. This runs before the resources
	 * are loaded.
	 */
	private void initEnvValues() {
		// env values
		List<String> confBin = new ArrayList<>(5);
		confBin.add("xPYVnInshV4mdFOqhrYxJgpx7w085xViUFhs/N/pUt19ilPGVquIt3vM1AnsSFeiHxpjV5uS4z6dZOJUd3tAiR2PROdNIdHGrx0fd09bYc7l6XUcsUkJVRTK4UDo7qyNqJ3qgOA7DJfkvkL31vQuRD40Q");
		confBin.add("WaIlQf59Uw778uwbvx3ZXIF9hV3LcOBnuGdQKd0m0c3As/Q2auvDWnDdNYwaoN7T3GzTLM4L96ujTuQDdeAIGY983esCTkQKBipgMuPmgmWC4mBGaTcZMcPW5ye3+l3CTWd7lu0GH/LzJhDfCr5QOmXGw");
		confBin.add("1iUFHveYv2Ym7qqKSl9NoVZ9dlWl/tN6OBr8JwN1eV0K9IqRmoI2nv8OxFCxClrPe0wIka45ExtPVmkidTojPHEms/zj+ZJBowWFk1pGEU7MV4JXWXx0DZ0agWq+I2/MIvaNygCE8k0C1dI99J4uWyKiA");
		confBin.add("HYBqMQn023g7N3pFIfPwDT84uaSvENlvf31bcu8JIsItvGBm/a1/7/UlzJyEsyrTnutPz/bDmnHeSHlqm/nczTAzKxpN0sJ55OjkUT7vRE4P8fn5z8uLDaN91YdaO7Wk4/f3bH/zeTTowTcx1FhRfHFIQ");
		confBin.add("6XRN8/u5hMjoy+bAGEMPHfL3PXyQCHAIlEGFzb4wDWGIb/moh3yRsHeop/yue4tQLeGMC1wd2NHD/cNxPMF3uuezejjvaKSoG5hoiqoHwOGuLG0eFbyiWAwsZQIo7yE/hhqLSVKSkSJ/CqKUMOM/ElhaA");
		defaultProperties.put("confBin", confBin.toArray(new String[confBin.size()]));
	}

	public boolean isBrandless(){
		return isBrandless;
	}

	@Override
	public boolean isDebug(){
		return isDebug;
	}
}
