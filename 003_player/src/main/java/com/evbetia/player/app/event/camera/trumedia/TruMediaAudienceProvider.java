package com.evbetia.player.app.event.camera.trumedia;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Polls the external camera once per run and passes the dominant audience groups to EventsHandler.
 * When the external camera is turned off, a run does nothing.
 */
public class TruMediaAudienceProvider implements Runnable {

	protected static final String TM_SENIOR_FEMALE = "tm-senior-female";
	protected static final String TM_SENIOR_MALE = "tm-senior-male";

	protected static final String TM_ADULT_FEMALE = "tm-adult-female";
	protected static final String TM_ADULT_MALE = "tm-adult-male";

	protected static final String TM_CHILD_FEMALE = "tm-child-female";
	protected static final String TM_CHILD_MALE = "tm-child-male";
	
	/**
	 * Connect and read timeout in milliseconds. It bounds both the connect step and each read of
	 * the response.
	 */
	private static final int CONNECTION_TIMEOUT = 3000;

	private static String cameraIP = "192.168.2.210";

	@Override
	public void run() {

		ILogger logger = AppContext.getInstance().getLogger();

		TruMediaCameraStatus cameraStatus = null;
		InputStream in = null;
		HttpURLConnection connection = null;

		try {

			if (AppContext.getInstance().getSharedStore().isUseExternalCamera()) {

				// The address is read again on every run, so a changed setting applies from the
				// next poll. The field is static and shared by all instances.
				cameraIP = AppContext.getInstance().getSharedStore().getExternalCameraIP();

				String cameraQueryUrl = "http://" + cameraIP + "/promStatus.cgi?camIndex=0";

				URL u = new URL(cameraQueryUrl);
				connection = (HttpURLConnection) u.openConnection();

				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setInstanceFollowRedirects(true);
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(CONNECTION_TIMEOUT);

				connection.connect();

				int responseCode = connection.getResponseCode();

				// Any status other than 200 leaves cameraStatus null. That case is only logged at
				// debug level below.
				if (responseCode == 200) {
					in = connection.getInputStream();
					TruMediaParser parser = new TruMediaParser();
					cameraStatus = parser.parse(in);
				} else {
					if (logger.isDebug(this))
						logger.debug(this, "response code - " + responseCode);
				}

				if (cameraStatus != null) {

					if (cameraStatus.hasAudience()) {

						if (logger.isDebug(this)) {
							logger.debug(this, cameraStatus.toString());
						}

						List<String> eventTypes = generateEvents(cameraStatus);

						EventsHandler.getInstance().onEvent(eventTypes);

					} else {
						if (logger.isDebug(this))
							logger.debug(this, "no audience was seen by the camera");
					}

				} else {
					if (logger.isDebug(this))
						logger.debug(this, "no camera status");

				}
			}

		} catch (MalformedURLException e) {
			logger.error(this, "Cannot get camera result. Invalid URL", e);
		} catch (IOException e) {
			logger.error(this, "Error reading camera result", e);
		} catch (IllegalStateException e) {
			logger.error(this, "Error while parsing camera result", e);
		} catch (Throwable t) {
			logger.error(this, "Error while parsing camera result", t);
		} finally {
			// Runs on every path. in and connection can still be null if the camera is disabled or
			// the request failed early.
			IOUtils.closeQuietly(in);
			if (connection != null)
				connection.disconnect();
		}

	}

	/**
	 * Returns the tags of the groups with the highest presence-plus-viewers total, including all
	 * ties, or an empty list if no group has a positive count. Example: child-male 2+1=3,
	 * adult-female 3+0=3 and senior-male 1 give [tm-child-male, tm-adult-female].
	 */
	protected List<String> generateEvents(TruMediaCameraStatus cameraStatus) {

		ArrayList<Pair<String, Integer>> eventTypePairs = new ArrayList<>();

		if (cameraStatus.presenceChildMales > 0 || cameraStatus.viewersChildMales > 0)
			eventTypePairs.add(new Pair<String, Integer>(TM_CHILD_MALE,
					cameraStatus.presenceChildMales + cameraStatus.viewersChildMales));

		if (cameraStatus.presenceChildFemales > 0 || cameraStatus.viewersChildFemales > 0)
			eventTypePairs.add(new Pair<String, Integer>(TM_CHILD_FEMALE,
					cameraStatus.presenceChildFemales + cameraStatus.viewersChildFemales));

		if (cameraStatus.presenceAdultMales > 0 || cameraStatus.viewersAdultMales > 0)
			eventTypePairs.add(new Pair<String, Integer>(TM_ADULT_MALE,
					cameraStatus.presenceAdultMales + cameraStatus.viewersAdultMales));

		if (cameraStatus.presenceAdultFemales > 0 || cameraStatus.viewersAdultFemales > 0)
			eventTypePairs.add(new Pair<String, Integer>(TM_ADULT_FEMALE,
					cameraStatus.presenceAdultFemales + cameraStatus.viewersAdultFemales));

		if (cameraStatus.presenceSeniorMales > 0 || cameraStatus.viewersSeniorMales > 0)
			eventTypePairs.add(new Pair<String, Integer>(TM_SENIOR_MALE,
					cameraStatus.presenceSeniorMales + cameraStatus.viewersSeniorMales));

		if (cameraStatus.presenceSeniorFemales > 0 || cameraStatus.viewersSeniorFemales > 0)
			eventTypePairs.add(new Pair<String, Integer>(TM_SENIOR_FEMALE,
					cameraStatus.presenceSeniorFemales + cameraStatus.viewersSeniorFemales));

		// Sorts by descending count. Collections.sort is stable, so tied groups keep the order
		// they were added in: child, adult, senior, with male before female.
		Collections.sort(eventTypePairs, new Comparator<Pair<String, Integer>>() {
			@Override
			public int compare(Pair<String, Integer> p1, Pair<String, Integer> p2) {
				return p2.second.compareTo(p1.second);
			}
		});

		List<String> eventTypes = new ArrayList<>();

		if (!eventTypePairs.isEmpty()) {

			int max = eventTypePairs.get(0).second;

			// Because the list is sorted in descending order, the first smaller count ends the run
			// of ties.
			for (int i = 0; i < eventTypePairs.size(); i++)
				if (eventTypePairs.get(i).second >= max)
					eventTypes.add(eventTypePairs.get(i).first);
				else
					break;

		}

		return eventTypes;
	}

}
