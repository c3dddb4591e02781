/*
 * Holds one Twitter widget's settings and formats tweets for display. Only fields marked @Expose
 * belong to the Gson-serialised settings; the DatePrinter built from dateFormat is cached in an
 * unexposed field. formatTwitterText and formatTwitteTitle render the configured field lists
 * through formatTwitterFields.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.base.SocialMessageFormat;

import org.apache.commons.lang3.time.DatePrinter;

public class TwitterData extends ModelData {

	public static final String FIELD_USER = "user";
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_DATE = "date";

	@Expose
	private TwitterTokenData tokenData;

	@Expose
	public String query = "#nasa";
	
	@Expose
	public String[] titleFields = new String[] { FIELD_DATE, FIELD_USER };

	@Expose
	private String[] textFields = new String[] { FIELD_MESSAGE };

	@Expose
	private String dateFormat;

	@Expose
	public int maxEntryCount = 10;

	@Expose
	public int reloadInterval = 5;

	@Expose
	SocialMessageFormat messageFormat;

	/**
	 * Built on first use by getDateFormat and reused afterwards.
	 */
	private DatePrinter  parsedDateFormat = null;

	public DatePrinter getDateFormat() {
		if (parsedDateFormat == null) {
			parsedDateFormat = ClockWidgetModel.getDateTimeFormat(dateFormat);
		}
		return parsedDateFormat;
	}

	public TwitterTokenData getTokenData() {
		// A missing token is logged with a stack trace and replaced by an empty TwitterTokenData,
		// so callers never get null.
		if (tokenData == null) {
			AppContext.logger().error(this, "no token data", new Exception());
			tokenData = new TwitterTokenData();
		}
		return tokenData;
	}

	public String formatTwitterText(TwitterEntry twitterItem) {
		return formatTwitterFields(twitterItem, textFields);
	}

	public String formatTwitteTitle(TwitterEntry twitterItem) {
		return formatTwitterFields(twitterItem, titleFields);
	}

	public String formatTwitterFields(TwitterEntry twitterItem, String[] fieldNames) {
		// Makes sure the cached printer exists before the date branch uses it.
		if (parsedDateFormat == null) {
			getDateFormat();
		}

		StringBuilder result = new StringBuilder();

		int fieldCount = fieldNames.length;
		for (int i = 0; i < fieldCount; ++i) {
			String fieldName = fieldNames[i];
			if (FIELD_USER.equals(fieldName)) {
				String user = twitterItem.getUserLabel();
				if (user != null) {
					result.append('@');
					result.append(user);
				}
			} else if (FIELD_DATE.equals(fieldName)) {
				Long date = twitterItem.getDate();
				if (date != null) {
					result.append(parsedDateFormat.format(date.longValue()));
				}
			} else if (FIELD_MESSAGE.equals(fieldName)) {
				String content = twitterItem.getText();
				if (content != null) {
					result.append(content);
				}
			}

			// A space follows every field except the last, even a field that added nothing: title
			// fields date and user with no user label give the date plus a trailing space.
			if (i < fieldCount - 1) {
				result.append(' ');
			}
		}

		return result.toString();
	}

}
