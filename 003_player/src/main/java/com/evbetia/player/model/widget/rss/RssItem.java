/*
 * A mutable feed item holding an id, title, content and publication date, plus a link back to the
 * feed it came from.
 */
package com.evbetia.player.model.widget.rss;

import java.util.Date;

/**
 * One item (RSS) or entry (Atom) of a feed.
 */
public class RssItem {
	/**
	 * setFeed only sets this link; adding the item to RssFeed's list is a separate addRssItem
	 * call.
	 */
	private RssFeed feed;
	private String id;
	private String title;
	private String content;
	/**
	 * The Date is stored and returned as given, so a caller changing it changes this item's date.
	 */
	private Date pubDate;

	public RssFeed getFeed() {
		return feed;
	}

	public void setFeed(RssFeed feed) {
		this.feed = feed;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}
}
