/*
 * Builds Facebook Graph FQL query URLs for album photos and parses their JSON results. Query
 * builders join the album ids into an IN list, clamp the limit and URL-encode the statement behind
 * GRAPH_URL + "fql?q=". The parsers walk the "data" array, skip entries that fail, and throw only
 * when nothing usable was collected. getSafeMessage masks access tokens in text before it is
 * logged.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.model.widget.base.ISocialData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unchecked")
public class FacebookGraph {

	public final static String GRAPH_URL = "https://graph.facebook.com/";

	public final static String PICTURE_THUMBNAIL = "thumbnail";
	public final static String PICTURE_COVER = "album";
	public final static String PICTURE_NORMAL = "normal";

	public final static String ALBUMS_RESULT_EVENT = "facebookAlbumsResult";
	public final static String ALBUMS_FAULT_EVENT = "facebookAlbumsFault";

	public final static String PHOTOS_ORDER_BY_MODIFIED = "modified desc";
	public final static String PHOTOS_ORDER_BY_COMMENTS = "comment_info.comment_count desc";

	/**
	 * URLEncoder turns spaces into "+", so "SELECT src_big FROM photo" becomes
	 * "fql?q=SELECT+src_big+FROM+photo". If encoding fails, the raw FQL is used as is.
	 */
	public static String getPublicFqlUrl(FacebookTokenData tokenData, String fql) {

		String param;

		try {
			param = URLEncoder.encode(fql, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			param = fql;
		}

		return GRAPH_URL + "fql?q=" + param;
	}

	public static String getAlbumPhotoUrlsQueryUrl(FacebookTokenData tokenData, List<String> albumIds, int limit, String orderBy) {

		// A null orderBy falls back to newest-modified first.
		if (orderBy == null) {
			orderBy = PHOTOS_ORDER_BY_MODIFIED;
		}

		String fql = "SELECT src_big FROM photo WHERE album_object_id in (" + getFqlIdStr(albumIds) + ") order by " + orderBy;

		// A limit of zero or less is clamped to 1. For example, 0 gives " LIMIT 1" and the default
		// 25 gives " LIMIT 25".
		fql += " LIMIT " + (limit > 0 ? limit : 1);

		return getPublicFqlUrl(tokenData, fql);
	}

	public static String getAlbumPhotoMediaQueryUrl(FacebookTokenData tokenData, List<String> albumIds, int limit, String orderBy) {

		if (orderBy == null) {
			orderBy = PHOTOS_ORDER_BY_MODIFIED;
		}

		String fql = "SELECT object_id,created,owner,src_big,caption,comment_info.comment_count,like_info.like_count FROM photo WHERE album_object_id in (" + getFqlIdStr(albumIds) + ") order by " + orderBy;

		fql += " LIMIT " + (limit > 0 ? limit : 1);

		return getPublicFqlUrl(tokenData, fql);
	}

	/**
	 * Each id is single-quoted and the ids are comma-joined, so ["1","2"] gives "'1','2'". An
	 * empty list gives "0", which keeps the IN clause well formed.
	 */
	public static String getFqlIdStr(List<String> ids) {

		String idsStr = "" + ((!ids.isEmpty()) ? "'" + ids.get(0) + "'" : "0");

		for (int i = 1; i < ids.size(); i++) {
			idsStr += ",'";
			idsStr += ids.get(i);
			idsStr += "'";
		}

		return idsStr;
	}

	public static List<String> parseAlbumPhotoResults(File file) throws FileNotFoundException {
		// The reader is closed in finally, and any exception from close is swallowed.
		FileReader reader = new FileReader(file);

		try {
			return parseAlbumPhotoResults(reader);
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Expects {"data":[{"src_big":"..."},...]}. Entries without a string src_big are skipped, and
	 * only the last error is kept. An empty data array returns an empty list without throwing.
	 */
	public static List<String> parseAlbumPhotoResults(Reader in) {

		LinkedList<String> urls = new LinkedList<String>();

		RuntimeException error = null;

		try {
			JsonElement resultData = new JsonParser().parse(in);
			JsonObject data = resultData.getAsJsonObject();
			JsonElement photoData = data.get("data");
			JsonArray urlEntries = photoData.getAsJsonArray();

			for (int i = 0; i < urlEntries.size(); i++) {

				try {

					String url = urlEntries.get(i).getAsJsonObject().get("src_big").getAsString();
					urls.add(url);
				} catch (Exception ex) {
					error = new RuntimeException("error parsing source property", ex);
				}
			}
		} catch (Exception ex) {
			error = new RuntimeException("error parsing albums", ex);
		}

		// The error is thrown only when no URL was collected. A partial result is returned without
		// any error.
		if (urls.isEmpty() && error != null) {
			throw error;
		}

		return urls;
	}

	public static List<ISocialData> parseAlbumPhotoMediaResults(String json, int maxCount, Long minDate) {

		LinkedList<ISocialData> mediaEntries = new LinkedList<ISocialData>();

		RuntimeException error = null;

		try {
			JsonElement resultData = new JsonParser().parse(json);
			JsonObject data = resultData.getAsJsonObject();
			JsonElement photoData = data.get("data");
			JsonArray urlEntries = photoData.getAsJsonArray();

			for (int i = 0; i < urlEntries.size(); i++) {

				try {
					ISocialData mediaEntry = parsePhotoMedia(urlEntries.get(i).getAsJsonObject());

					// A minDate of zero or less disables the filter. Otherwise only entries dated
					// at or after minDate, in ms, are kept.
					if (mediaEntry != null && (minDate <= 0 || mediaEntry.getDate() >= minDate)) {

						mediaEntries.add(mediaEntry);
					}
				} catch (Exception ex) {
					error = new RuntimeException("error parsing source property", ex);
				}
			}
		} catch (Exception ex) {
			error = new RuntimeException("error parsing albums", ex);
		}

		if (mediaEntries.isEmpty() && error != null) {
			throw error;
		}

		return mediaEntries;
	}

	/**
	 * The fields object_id, src_big, created, caption and owner are required, and a missing or
	 * non-string field throws, so the caller skips the whole entry. The like and comment counts
	 * are optional.
	 */
	public static ISocialData parsePhotoMedia(JsonObject media) {

		FacebookMedia fbMedia = new FacebookMedia();

		fbMedia.setId(media.get("object_id").getAsString());
		fbMedia.setImageUrl(media.get("src_big").getAsString());
		// "created" holds seconds, which are multiplied into ms. For example, "1400000000" becomes
		// 1400000000000.
		fbMedia.setDate(Long.parseLong(media.get("created").getAsString()) * 1000);
		fbMedia.setText(media.get("caption").getAsString());
		fbMedia.setUserId(media.get("owner").getAsString());

		JsonElement data = media.get("like_info");

		if (data != null && data.isJsonObject()) {
			fbMedia.setLikeCount(data.getAsJsonObject().get("like_count").getAsInt());
		}

		data = media.get("comment_info");

		if (data != null && data.isJsonObject()) {
			fbMedia.setCommentCount(data.getAsJsonObject().get("comment_count").getAsInt());
		}

		return fbMedia;
	}

	/**
	 * Cuts everything from the first "access_token=" or "access_token:" onward and appends
	 * "access_token=****". For example, "x?a=1&access_token=abc&b=2" becomes
	 * "x?a=1&access_token=****".
	 */
	public static String getSafeMessage(String message) {

		int tokenPos = message.indexOf("access_token=");

		if (tokenPos >= 0) {
			message = message.substring(0, tokenPos) + "access_token=****";
		}

		tokenPos = message.indexOf("access_token:");

		if (tokenPos >= 0) {
			message = message.substring(0, tokenPos) + "access_token=****";
		}

		return message;
	}
}
