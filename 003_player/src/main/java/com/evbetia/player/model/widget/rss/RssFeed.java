package com.evbetia.player.model.widget.rss;

import java.util.ArrayList;
import java.util.List;

/**
 * Items of one parsed RSS or Atom feed, in document order.
 */
public class RssFeed {
	private List<RssItem> rssItems = new ArrayList<RssItem>();

	public void addRssItem(RssItem rssItem) {
		rssItems.add(rssItem);
	}

	public List<RssItem> getRssItems() {
		return rssItems;
	}
}
