/*
 * Gson-exposed album selection settings with defaults: album ids to query, seconds per photo, row
 * limit and FQL sort clause.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class FacebookAlbumData {

	@Expose
	public List<String> albumIds = new ArrayList<String>();

	@Expose
	public int itemDuration = 10;

	@Expose
	public int limit = 25;

	@Expose
	public String orderBy = FacebookGraph.PHOTOS_ORDER_BY_MODIFIED;
}
