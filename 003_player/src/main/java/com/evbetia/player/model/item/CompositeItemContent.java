/*
 * Parsed composite content: key, duration, modified date, media references and the root widget
 * tree. CompositeItem calls setup, preload, then init, each forwarding to contentObject.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.DownloadStatusSnapshot;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.util.ArrayList;
import java.util.List;

public class CompositeItemContent {
    // parsed data

	@Expose
    public String key;

	@Expose
	public int duration;

	@Expose
    public long modifiedDate;

    // composite item
    @Expose
    public List<String> mediaReferences = new ArrayList<>();
    @Expose
    public String content;
    @Expose
    public volatile RootWidgetModel contentObject;

	ScreenModel screen;
	String playlistKey;

	/**
	 * Stores screen and playlist key, then passes them with key and media references to the root
	 * widget; contentObject must be non-null here and in init and preload.
	 */
	public void setup(ScreenModel screen, String playlistKey) {
		this.playlistKey = playlistKey;
		this.screen = screen;
		contentObject.setup(screen, playlistKey, key, mediaReferences);
	}

	public void init(int order) {
		contentObject.init(order);
	}

	public void preload(int order) {
		contentObject.preload(order);
	}

	/**
	 * Null-safe, unlike setup, init and preload.
	 */
	public void markAccessed() {
		if (contentObject != null) {
			contentObject.markAccessed();
		}
	}

	public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
		if (contentObject != null) {
			contentObject.getDownloadStatus(downloadStatusSnapshot);
		}
	}

}
