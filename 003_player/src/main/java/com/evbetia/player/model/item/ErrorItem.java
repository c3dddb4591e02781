/*
 * Placeholder playlist item for entries that could not be loaded, carrying an error text and, when
 * the JSON node is given, its playlist key and schedule fields. It reports no downloads and its
 * type is always ERROR.
 */
package com.evbetia.player.model.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.status.DownloadStatusSnapshot;

import org.apache.commons.lang.StringUtils;

// item, loading error
public class ErrorItem extends PlaylistItem<ErrorItem> {

	String errorText;

	public ErrorItem(String creativeKey, String error) {
		this(creativeKey, error, null);
	}

	/**
	 * Schedule fields are copied so the placeholder keeps the entry's playlist key and timing;
	 * each missing or unreadable field stays null.
	 */
	public ErrorItem(String creativeKey, String error, JsonObject itemObject) {
		super();
		this.creativeKey = creativeKey;
		setErrorText(error);
		if (itemObject != null) {
			setPlaylistKey(getJsonString("playlistKey", itemObject));
			expireDate = getJsonString("expireDate", itemObject);
			startDate = getJsonString("startDate", itemObject);
			startReccurenceTime = getJsonInt("startReccurenceTime", itemObject);
			expireReccurenceTime = getJsonInt("expireReccurenceTime", itemObject);
			selectedReccurenceDays = getJsonInt("selectedReccurenceDays", itemObject);
		}
	}

	/**
	 * Missing keys and JSON null give null; a value Gson cannot read as a string is logged and
	 * also gives null.
	 */
	private static String getJsonString(String name, JsonObject itemObject) {
		try {
			JsonElement value = itemObject.get(name);
			if (value != null && ! value.isJsonNull()) {
				return value.getAsString();
			}
		} catch (Exception ex) {
			AppContext.logger().error(ErrorItem.class, "error parsing entry for error item", ex);
		}
		return null;
	}

	/**
	 * Same rules for integers: "12" gives 12, while "abc" fails parsing, is logged and gives null.
	 */
	private static Integer getJsonInt(String name, JsonObject itemObject) {
		try {
			JsonElement value = itemObject.get(name);
			if (value != null && ! value.isJsonNull()) {
				return value.getAsInt();
			}
		} catch (Exception ex) {
			AppContext.logger().error(ErrorItem.class, "error parsing entry for error item", ex);
		}
		return null;
	}

	@Override
	public synchronized boolean hasError() {
		return errorText != null;
	}

	@Override
	public synchronized String getErrorText() {
		return errorText != null ? errorText : "";
	}

	/**
	 * Null and empty text both store null, so hasError turns false and getErrorText returns "".
	 */
	@Override
	public synchronized void setErrorText(String errorText) {
		this.errorText = ! StringUtils.isEmpty(errorText) ? errorText : null;
	}

	@Override
	public Type getType() {
		return Type.ERROR;
	}

	@Override
	public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
		// no items
	}
}
