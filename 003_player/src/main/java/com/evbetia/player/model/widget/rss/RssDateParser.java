/*
 * Turns feed date strings into Date objects by trying a fixed list of English-locale
 * SimpleDateFormat patterns in turn. Each instance keeps its own list and moves whichever pattern
 * last matched to the front, so feeds that repeat one format match on the first try. A string no
 * pattern accepts yields the current time instead of an error.
 */
package com.evbetia.player.model.widget.rss;

import com.evbetia.player.app.conf.AppContext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class RssDateParser {

	private static final String[] datePatterns = { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm Z", "EEE, dd MMM yyyy HH:mm:ss Z",
			"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", // 2009-12-31T23:00:00.000Z
			"yyyy-MM-dd'T'HH:mm:ssz", // 2010-01-28T14:04:06-04:00
			"yyyy-MM-dd'T'HH:mm:ssZz", "EEEE, dd-MMM-yy HH:mm:ss zzz", // Thursday, 22-Jun-06 15:08:31 GMT
			"EEE MMM d HH:mm:ss yyyy"};

	/**
	 * Two-digit years fall in the hundred years starting on this day, so "22-Jun-06" reads as
	 * 2006.
	 */
	private static final Date CENTURY_START = new GregorianCalendar(2001,GregorianCalendar.FEBRUARY,1).getTime();
	
	private final LinkedList<DateFormat> dateFormats = new LinkedList<DateFormat>();;
	
	public RssDateParser() {
		for (int i = 0; i < datePatterns.length; i++) {
			SimpleDateFormat format = new SimpleDateFormat(datePatterns[i], Locale.ENGLISH);
			format.set2DigitYearStart(CENTURY_START);
			dateFormats.add(format);
		}
	}

	public Date parseDateString(String pubDate) {
		Date parsedDate = null;
		Iterator<DateFormat> formatIt = dateFormats.iterator();
		while (formatIt.hasNext()) {
			DateFormat format = formatIt.next();
			try {
				parsedDate = format.parse(pubDate);
				// move the matching format to the front so it is tried first next time
				if (dateFormats.getFirst() != format) {
					// The loop breaks right after this, because the iterator can't be advanced
					// once addFirst has changed the list.
					formatIt.remove();
					dateFormats.addFirst(format);
				}
			} catch (ParseException e) {
				continue;
			}
			break;
		}
		
		if (parsedDate == null) {
			AppContext.logger().error(this, "error parsing rss date '" + pubDate + "', using current date");
			parsedDate = new Date();
		}
		
		return parsedDate;
	}
	
}
