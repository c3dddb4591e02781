/*
 * Builds Instagram v1 "recent media" URLs for a tag or a user id, and turns the JSON response into
 * a date-sorted list of ISocialData of bounded size. A caller builds a URL with one of the two URL
 * methods and fetches it elsewhere. It then passes the body to parsePhotoResults, which hands each
 * element of the "data" array to parsePhotoEntry. Every URL carries a client_id drawn at random
 * from a fixed array, and the only shared state is static constants and the comparator.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.widget.base.ISocialData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstagramApi {
	
	/**
	 * getAuthParams indexes this array by a random position, so it must stay non-empty or every
	 * URL build throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] publicClients = {
		"YOUR_INSTAGRAM_CLIENT_ID_1",
		"YOUR_INSTAGRAM_CLIENT_ID_2",
		"YOUR_INSTAGRAM_CLIENT_ID_3",
		"YOUR_INSTAGRAM_CLIENT_ID_4",
		"YOUR_INSTAGRAM_CLIENT_ID_5", 
	};
	
	public static final String API_URL   = "https://api.instagram.com/v1/";

	public static final String API_RECENT_MEDIA_URI = "/media/recent";
	public static final String API_TAG_URI = "tags/";
	public static final String API_USER_URI = "users/";
	
	public static final String MEDIA_RESULT_EVENT = "instagramMediaResult";
	public static final String MEDIA_FAULT_EVENT = "instagramMediaFault";

	public String getRecentMediaByTagUrl(String tag, InstagramTokenData authData) {
		StringBuilder url = new StringBuilder(API_URL);
		url.append(API_TAG_URI);
		try {
			// Form encoding keeps spaces and symbols from breaking the path, so "new york" becomes
			// "new+york". UTF-8 is always available on the JVM, so the catch only wraps a checked
			// exception.
			url.append(URLEncoder.encode(tag, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		url.append(API_RECENT_MEDIA_URI);
		url.append("?");
		url.append(getAuthParams(authData));	
		return url.toString();
	}
	
	/**
	 * 
	 * @param tag - just ignored
	 * @param userId
	 * @param authData
	 * @return
	 */
	public String getRecentMediaByUserUrl(String tag, String userId, InstagramTokenData authData) {
		StringBuilder url = new StringBuilder(API_URL);
		url.append(API_USER_URI);   
		// Unlike the tag, the user id is appended without encoding, so it must already be
		// URL-safe.
		url.append(userId);
		url.append(API_RECENT_MEDIA_URI);
		url.append("?");
		url.append(getAuthParams(authData));	
		return url.toString();
	}

	
	/** picks one of the public client ids at random; the token data is not used */
	protected String getAuthParams(InstagramTokenData authData) {
		// Math.random() lies in [0,1), so the product floors to 0..length-1; with five ids, 0.99
		// gives index 4.
		int clientIndex = (int) (Math.random()*publicClients.length);
		String clientId = publicClients[clientIndex];
		return "client_id=" + clientId;
	}

	
	/** parse given json string and return a list of ISocialData elements
	 * 
	 * @param json
	 * @param maxCount
	 * @param minDate - creation date (millis since epoch) as far back as to fetch
	 * @return a list of ISocialData elements
	 */
	public List<ISocialData> parsePhotoResults(String json, int maxCount, Long minDate) {
		List<ISocialData> mediaEntries = new ArrayList<ISocialData>();
		// Holds only the most recent failure, and it is thrown only when nothing at all could be
		// parsed.
		RuntimeException error = null;
		try {
			JsonElement resultData = new JsonParser().parse(json);
			JsonObject data = resultData.getAsJsonObject();
			JsonElement photoData = data.get("data");
			JsonArray photoEntries = photoData.getAsJsonArray();
			
			for (int i = 0; i < photoEntries.size(); i++) {
				try {
					ISocialData mediaEntry = parsePhotoEntry(photoEntries.get(i).getAsJsonObject());
					// A minDate of zero or less turns the age filter off; entries with no image
					// come back as null and are skipped.
					if (mediaEntry != null && (minDate <= 0 || mediaEntry.getDate() >= minDate)) {
						mediaEntries.add(mediaEntry);
					}
				} catch (Exception ex) {
					error = new RuntimeException("error parsing instagram data entry", ex);
				}
			}
		} catch (Exception ex) {
			error = new RuntimeException("error parsing instagram data", ex);
		}
		// A well-formed but empty "data" array returns an empty list, and failures in single
		// entries are dropped when at least one entry survived.
		if (mediaEntries.isEmpty() && error != null) {
			throw error;
		}
		// Sorting happens before truncation, so the kept entries are the first maxCount in the
		// comparator's order.
		Collections.sort(mediaEntries, dateComparator);
		// Returns a subList view clamped to the list size; maxCount must not be negative or
		// subList throws.
		return mediaEntries.subList(0, Math.min(mediaEntries.size(), maxCount));
	}
	
	/**
	 * A single static instance shared by all InstagramApi objects.
	 */
	private static ISocialData.MediaByDateComparator dateComparator = new ISocialData.MediaByDateComparator();

	
	/** parse one photo entry for a tag  (that is one array element of "data" field)
	 * 
	 * @param entry
	 * @return
	 */
	private static ISocialData parsePhotoEntry(JsonObject entry) {
		JsonObject images = entry.get("images").getAsJsonObject();
		String imageSrc = null;
		if (images != null) {
			JsonObject fieldObj = images.get("standard_resolution").getAsJsonObject();
			if (fieldObj != null) {
				imageSrc = fieldObj.get("url").getAsString();
			}
			if (imageSrc == null) {
				fieldObj = images.get("standard_resolution").getAsJsonObject();//TODO alternative image
				if (fieldObj != null) {
					imageSrc = fieldObj.get("url").getAsString();
				}
			}
		}
		if (images != null && imageSrc != null) {
			InstagramMedia media = new InstagramMedia();
			media.setId(entry.get("id").getAsString());
			// created_time is read as seconds and scaled to milliseconds, so "60" becomes 60000.
			media.setDate(Long.parseLong(entry.get("created_time").getAsString()) *1000L);
			media.setImageUrl(imageSrc);
			media.setLikeCount(entry.get("likes").getAsJsonObject().get("count").getAsInt());
			media.setCommentCount(entry.get("comments").getAsJsonObject().get("count").getAsInt());
			JsonObject userObj = entry.get("user").getAsJsonObject();
			if (userObj != null) {
				media.setUserId(userObj.get("id").getAsString());
				media.setUserName(userObj.get("username").getAsString());
				media.setUserPicUrl(userObj.get("profile_picture").getAsString());
			}
			// The caption can be JSON null or absent, so the text is set only when it is an
			// object.
			JsonElement caption = entry.get("caption");
			if (caption != null && caption.isJsonObject()) {
				media.setText(caption.getAsJsonObject().get("text").getAsString());
			}
			return media;
		}
		// Returning null lets parsePhotoResults skip the entry without counting it as an error.
		AppContext.logger().warn(InstagramApi.class, "no image url found");
		return null;
	}
	
	
	// last modification
	public final static String PHOTOS_ORDER_BY_MODIFIED = "modified desc";
	// most comments
	public final static String PHOTOS_ORDER_BY_COMMENTS = "comment_info.comment_count desc";
	// most likes
	public final static String PHOTOS_ORDER_BY_LIKES = "like_info.like_count desc";

}
