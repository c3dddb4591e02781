/*
 * Shows current weather for a configured location as a title and a text block. init sets up a
 * periodic HTTP download of the weather feed into the content cache, and each successful load
 * calls updateWeather. updateWeather parses the cached file, downloads the condition image,
 * formats the strings and dispatches an update only when they change. weatherContent holds the
 * formatted result and is also the lock for itself and for imageLoader, which getLoadingElements
 * and terminate share.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.weather.IWeatherService;
import com.evbetia.player.model.widget.weather.LocationData;
import com.evbetia.player.model.widget.weather.WeatherData;
import com.evbetia.player.model.widget.weather.WeatherServiceFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.lang.StringUtils;

public class WeatherWidgetModel extends WidgetModel<WeatherWidgetModel> {
	/**
	 * The copy constructor copies the three references, so callers get a snapshot that later
	 * updates do not touch.
	 */
	public static class WeatherEntry {
		public CharSequence titleContent;
		public CharSequence textContent;
		public String titleImagePath;
		
		public WeatherEntry() {}
		
		public WeatherEntry(WeatherEntry w) {
			this.titleContent = w.titleContent;
			this.textContent = w.textContent;
			this.titleImagePath = w.titleImagePath;
		}
	}

	@Expose
	private LocationData location;

    @Expose
	private String temperatureType;

    @Expose
	private TextFormatData textFormatForTitle;

    @Expose
	private TextFormatData textFormatForContent;

    @Expose
	private boolean showClouds;

    @Expose
	private boolean showHumidity;

    @Expose
	private boolean showVisibility;
	private String cacheName = null;

	/**
	 * Three hours in milliseconds: 3*60*60*1000 = 10,800,000.
	 */
	private static final int REFRESH_PERIOD = 3*60*60*1000;
	/**
	 * Never reassigned, so it is also used as the monitor for its own fields and for imageLoader.
	 */
	private WeatherEntry weatherContent = new WeatherEntry();

	/**
	 * Set in init; getUrl and loadWeather depend on it, so neither may run before init.
	 */
	IWeatherService weatherService;
	/**
	 * Non-null only while loadWeather is downloading a condition image.
	 */
	HttpBinaryUpdateHandler<InternalElement> imageLoader;

    public TextFormatData getTitleFormat() {
        return textFormatForTitle;
    }

    public TextFormatData getTextFormat() {
        return textFormatForContent;
    }

    @Override
	public void init(int order) {
		super.init(order);
		// Sets up the handler only once, so repeated init calls keep the existing handler and
		// cache name; retries are turned off for the feed download.
		if (getUpdateHandler() == null) {
			weatherService = new WeatherServiceFactory().createWeatherService();
			// The cache name is scoped by service id and derived from the location's feed URL, so
			// each location gets its own cached file; loadWeather reads this same name.
			cacheName = "weather"+File.separator + weatherService.getId()+File.separator + HttpBinaryUpdateHandler.createCacheName(getUrl());
			HttpBinaryUpdateHandler<WeatherWidgetModel> weatherHandler = new HttpBinaryUpdateHandler<WeatherWidgetModel>(this, getUrl(), cacheName, true);
			setUpdateHandler(weatherHandler);
			setUpdateInterval(REFRESH_PERIOD);
			weatherHandler.setRetryDownloadsEnabled(false);
			weatherHandler.setOnLoadSuccessHandler(new WeatherUpdatehandler());
		}
	}
	
	/**
	 * Passes each successful feed load on to the model's reparse; the cache-fallback flag is
	 * ignored, so cached and fresh data are handled alike.
	 */
	public static class WeatherUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<WeatherWidgetModel> {

		@Override
		public void onLoadSuccess(HttpBinaryUpdateHandler<WeatherWidgetModel> binaryHandler, boolean isFromCacheAfterFail) throws UpdateException {
			binaryHandler.getModel().updateWeather();
		}
	}
	/**
	 * Builds the feed URL for the location's id through the service; location and weatherService
	 * must both be set.
	 */
	private String getUrl() {
		return weatherService.getUrl(location.locationId);
	}
	/**
	 * Copies under the lock, so the caller never sees a half-applied update.
	 */
	public WeatherEntry getWeatherContent() {
		WeatherEntry entry;
		synchronized (weatherContent) {
			entry = new WeatherEntry(weatherContent);
		}
		return entry;
	}
	/**
	 * Formats the data into a title and a text and stores them only if something changed; returns
	 * false for null data or unchanged content.
	 */
	private boolean setWeather(WeatherData data) {
		if (data == null) return false;
		
		StringBuilder titleContent = new StringBuilder();
		titleContent.append(data.title); titleContent.append('\n');

		// temperatureType must match these strings exactly, and any other value shows no
		// temperature and an empty visibility value. E.g. celciusAndFahrenheit with title Sunny,
		// 20 and 68 gives the title Sunny, a newline, then 20°C (68°F).
		boolean hasCelsiusAndFarenheit = "celciusAndFahrenheit".equals(temperatureType);
		boolean hasCelsius = hasCelsiusAndFarenheit || "celcius".equals(temperatureType);
		boolean hasFarenheit = hasCelsiusAndFarenheit || "fahrenheit".equals(temperatureType);


		if (hasCelsius) {
			titleContent.append(Integer.toString(data.temperature_c));titleContent.append("\u00B0C");
		}
		if (hasFarenheit) {
			if (hasCelsius) {
				titleContent.append(" (");
			}
			titleContent.append(Integer.toString(data.temperature_f));titleContent.append("\u00B0F");
			if (hasCelsius) {
				titleContent.append(")");
			}
		}
		StringBuilder textContent = new StringBuilder();
		// A newline goes before a line only when an earlier line was written, so humidity and
		// visibility alone in Celsius give Humidity: 40%, a newline, then Visibility: 10 km.
		if (showClouds) {
			textContent.append("Conditions: "); textContent.append(data.condition);
		}
		if (showHumidity) {
			if (showClouds) textContent.append("\n");
			textContent.append("Humidity: "); textContent.append(Integer.toString(data.humidity)); textContent.append("%");
		}
		if (showVisibility) {
			if (showClouds || showHumidity) textContent.append("\n");
			textContent.append("Visibility: ");
			if (hasCelsius) {
				textContent.append(Integer.toString(data.visibility_km)); textContent.append(" km");
			}
			if (hasFarenheit) {
				if (hasCelsius) textContent.append(" (");
				textContent.append(Integer.toString(data.visibility_mi)); textContent.append(" mi");
				if (hasCelsius) textContent.append(")");
			}
		}
		// compare and store as strings so that unchanged content is detected
		String newText = textContent.toString();
		String newTitle = titleContent.toString();
		synchronized (weatherContent) {
			// The stored fields start as null, so the first call always stores and returns true; a
			// changed image path on its own also counts as a change.
			if (!newText.equals(weatherContent.textContent)
				|| !newTitle.equals(weatherContent.titleContent)
				|| !StringUtils.equals(data.imagePath, weatherContent.titleImagePath)) {
				weatherContent.textContent = newText;
				weatherContent.titleContent = newTitle;
				weatherContent.titleImagePath = data.imagePath;
				return true;
			}
			return false;
		}
	}
	/**
	 * Runs after each successful feed load; listeners are notified only when setWeather reports a
	 * change.
	 */
	private void updateWeather() {
		WeatherData weather = loadWeather();
		if (setWeather(weather)) {
			dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        }
		else {
            if (isLogDebug())
                logDebug("weather '" + getUrl() + "' not changed");
        }
	}
	/**
	 * Parses the cached feed, then downloads the condition image synchronously; after a parse
	 * error it returns null, having already logged and dispatched the failure.
	 */
	private WeatherData loadWeather() {
		WeatherData weatherData = null;
		IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();

		cacheManager.lockRead(cacheName);
		InputStream in = null;
		try {
            in = new BufferedInputStream(new FileInputStream(cacheManager.getCachedFile(cacheName)));
			weatherData = weatherService.getData(in);
		}
		catch (Exception ex) {
			logError("error parsing weather", ex);
			dispatchFailure("error parsing weather", ex);
			return null;
		}
		finally {
			// Close errors are swallowed so that the unlock below still runs.
			if (in != null) try {in.close();} catch (Throwable ex) {}
			// Released in finally, so the read lock is freed even when parsing throws.
			cacheManager.unlockRead(cacheName);
		}		
		// load image
		String imageCache = "weather/"+weatherService.getId() + "/" + HttpBinaryUpdateHandler.createCacheName(weatherData.image);
        InternalElement imageElement = new InternalElement(getDisplayName() + " " + weatherData.condition + " image");
		HttpBinaryUpdateHandler<InternalElement> loader = new HttpBinaryUpdateHandler<InternalElement>(imageElement, weatherData.image, imageCache, false);
		// Published under the lock so that getLoadingElements and terminate can report or stop the
		// download while load runs.
		synchronized (weatherContent) {
			imageLoader = loader;
		}
		try {
			loader.load();
			weatherData.imagePath = cacheManager.getCachedFile(loader.getCacheName()).getAbsolutePath();
			logDebug("weather condition image loaded to " + weatherData.imagePath);
		}
		catch (Exception ex) {
			logError("error loading image " + weatherData.image, ex);
			// A failed image is only a warning: the weather data is still returned, but without an
			// image path.
			dispatchWarning("error loading image " + weatherData.image, ex);
		}		
		synchronized (weatherContent) {
			imageLoader = null;
		}
		return weatherData;
	}
	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		super.getLoadingElements(loadingList);
		synchronized (weatherContent) {
			// Lists the image download as loading only while it is in progress.
			if (imageLoader != null)
				loadingList.add(new ModelLoadInfo(imageLoader.getModel()));			
		}
	}	
	@Override
	public void terminate() {
		super.terminate();
		synchronized (weatherContent) {
			if (imageLoader != null) { 
				// Stops an image download that is still running when the widget is terminated.
				imageLoader.terminate();
				imageLoader = null;
			}
		}
	}

	@Override
	public void markAccessed() {
		super.markAccessed();

		// Marks every file under the weather cache directory, at any depth, as accessed, which
		// covers both the cached feeds and the images.
		File weatherDir = AppContext.getInstance().getCacheManager().getCachedFile("/weather");
		if (weatherDir.isDirectory()) {

			Collection<File> weatherFiles = FileUtils.listFiles(weatherDir,
					FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY
			);
			for (File file : weatherFiles) {
				AppContext.getInstance().getCacheManager().setAccessTimestamp(file);
			}
		}
	}
}
