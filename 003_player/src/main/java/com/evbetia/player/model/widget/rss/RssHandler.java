/*
 * SAX content handler that builds an RssFeed from RSS item or Atom entry elements. startDocument
 * creates the feed. Each item or entry start tag appends a new RssItem and makes it current. When
 * a mapped child element closes, the text collected since the last start tag is trimmed and stored
 * on that item. Element names are matched case-insensitively against a static setter table, and
 * dates go through the shared RssDateParser. After maxElements items the handler throws
 * RssParseEndException so the reader can stop early.
 */
package com.evbetia.player.model.widget.rss;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
	private RssFeed rssFeed;
	private RssItem rssItem;
	private StringBuilder stringBuilder = new StringBuilder();

	int maxElements;
	int itemCount = 0;

	RssDateParser dateParser;

	private final boolean isTraceEnabled = false;

	private ParseStats parseStats = null;
	private final boolean isStatTraceEnabled = false;

	private StringBuilder traceOffset;

	public RssHandler(int maxElements, RssDateParser rssDateParser) {
		this.maxElements = maxElements;
		this.dateParser = rssDateParser;
	}

	public void startDocument() {
		rssFeed = new RssFeed();
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public RssFeed getResult() {
		return rssFeed;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Resetting here means a parent element's buffer holds only the text after its last child
		// tag: a description of x<b>y</b>z stores "yz".
		stringBuilder.setLength(0);

		if (qName.equals("item") || qName.equals("entry")) {
			if (rssFeed != null) {
				// With maxElements 10, the eleventh item start throws, so the feed keeps at most
				// ten items; with zero it keeps none.
				if (itemCount >= maxElements) {
					endDocument();
					throw new RssParseEndException();
				}
				itemCount++;

				rssItem = new RssItem();
				rssItem.setFeed(rssFeed);
				rssFeed.addRssItem(rssItem);
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
		/* TRACE */long startTime = System.nanoTime();

		// SAX may deliver one text node in several chunks, so chunks are appended rather than
		// assigned.
		stringBuilder.append(ch, start, length);
	}

	Map<String, Long> setterTimes = new HashMap<String, Long>();

	public void endElement(String uri, String localName, String qName) throws SAXException {
		/* TRACE */long endTime = System.nanoTime();

		if (qName == null || qName.isEmpty()) {
			return;
		}

		// Root-locale lowercasing lets "pubDate" match the "pubdate" key whatever the default
		// locale is.
		qName = qName.toLowerCase(Locale.ROOT);

		// Elements that come before the first item, such as a channel title, are ignored while no
		// item is current.
		if (rssFeed != null && rssItem == null) {
			return;
		}

		if (rssItem == null) {
			return;
		}

		/* TRACE */long startTime = System.nanoTime();
		/* TRACE */long start = startTime;

		ItemFieldSetter setter = itemSetters.get(qName);

		if (setter != null) {
			start = System.nanoTime();
			// Strips leading and trailing whitespace in place, so "\n  Title  " becomes "Title".
			while (stringBuilder.length() > 0 && Character.isWhitespace(stringBuilder.charAt(0))) {
				stringBuilder.replace(0, 1, "");
			}
			while (stringBuilder.length() > 0 && Character.isWhitespace(stringBuilder.charAt(stringBuilder.length() - 1))) {
				stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), "");
			}

			String value = stringBuilder.toString();
			// Date keys are recognised by identity with the marker setter, whose own set method
			// throws, so this branch is the only path for dates; the parser falls back to the
			// current time.
			if (setter == itemDateSetter) {
				rssItem.setPubDate(dateParser.parseDateString(value));
			} else {
				setter.set(rssItem, value);
			}
		}
	}

	private static interface ItemFieldSetter {
		void set(RssItem item, String value);
	}

	// marker only: dates are parsed in endElement through the date parser
	private static ItemFieldSetter itemDateSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) {
			throw new NotImplementedException();
		}
	};

	private static ItemFieldSetter itemTitleSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) {
			item.setTitle(value);
		}
	};

	private static ItemFieldSetter itemContentSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) {
			item.setContent(value);
		}
	};

	private static ItemFieldSetter itemIdSetter = new ItemFieldSetter() {
		@Override
		public void set(RssItem item, String value) {
			item.setId(value);
		}
	};

	/**
	 * Keys are lowercase because endElement lowercases names first; RSS and Atom synonyms share
	 * one setter.
	 */
	private static Map<String, ItemFieldSetter> itemSetters = new HashMap<String, ItemFieldSetter>();
	static {
		itemSetters.put("id", itemIdSetter);
		itemSetters.put("guid", itemIdSetter);

		itemSetters.put("title", itemTitleSetter);

		itemSetters.put("content", itemContentSetter);
		itemSetters.put("description", itemContentSetter);

		itemSetters.put("pubdate", itemDateSetter);
		itemSetters.put("updated", itemDateSetter);
	};

	private static class ParseStats {
		public long elementTimeTotal = 0;
		public int elementCount = 0;

		public long elementStartTimeTotal = 0;
		public long elementEndTimeTotal = 0;

		public int elementCharactersTimeTotal = 0;

		public long elementStartTimeBegin = 0;
		public long documentStartTimeBegin = 0;

		public long builderToStringTime = 0;
		public long getSetterTime = 0;
		public long invokeSetterTime = 0;

		public long dateCount = 0;

		/**
		 * Divides by one million and keeps at most two decimals, so 1234567 prints as 1.23.
		 */
		private String getTime(double micro) {
			return df.format(micro / 1000000d);
		}

		DecimalFormat df = new DecimalFormat("#.##");
	}
}
