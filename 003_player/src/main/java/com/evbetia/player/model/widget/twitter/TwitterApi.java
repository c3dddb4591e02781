/*
 * Builds Twitter v1.1 REST request descriptors and turns their JSON replies into TwitterEntry
 * lists. search and getUserTimeline fill a caller-supplied TwitterRequest with a relative path, a
 * full URL and the name of the JSON field that holds the tweets, or null when the reply is a bare
 * array. parseResult then passes the downloaded file through the parseTweets overloads: file to
 * UTF-8 reader, reader to Gson tree, tree to array, and each array element to parseTwitterItem,
 * stopping at the requested count.
 */
package com.evbetia.player.model.widget.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class TwitterApi {
	
	private static final String TWITTER_API_URL = "https://api.twitter.com/1.1/";
	private static final String TWITTER_SEARCH_URI = "search/tweets.json";
	private static final String TWITTER_USER_TIMELINE_URI = "statuses/user_timeline.json";
	
	/**
	 * The query is URL-encoded and results are limited to recent tweets; search replies wrap the
	 * tweets in a "statuses" field.
	 */
	public void search(String searchQuery, int maxCount, TwitterRequest result) {
		StringBuilder url = new StringBuilder(TWITTER_SEARCH_URI);
		url.append("?q=");
		url.append(Strings.encodeUrl(searchQuery));
		url.append("&include_entities=true&result_type=recent&count=");
		url.append(Integer.toString(maxCount));
		
		result.init(url.toString(), "statuses");
	}
	
	/**
	 * Retweets and replies are excluded, and the reply is a top-level array, hence the null field.
	 */
	public void getUserTimeline(int maxCount, TwitterRequest result) {
		StringBuilder url = new StringBuilder(TWITTER_USER_TIMELINE_URI);
		url.append("?include_rts=false&include_entities=true&exclude_replies=true&count=");
		url.append(Integer.toString(maxCount));
		result.init(url.toString(), null);
	}
	
	public static class TwitterRequest {
				
		public TwitterRequest() {}
		
		public TwitterRequest(String request, String tweetsField) {
			init(request, tweetsField);
		}
		
		/**
		 * Must run before getUrl or parseResult, since the no-argument constructor leaves all
		 * three fields null.
		 */
		public void init(String request, String tweetsField) {
			this.request = request;
			this.url = TWITTER_API_URL + request;
			this.tweetsField =  tweetsField;
		}
		
		/**
		 * Both token methods do nothing in this class.
		 */
		public void initToken(TwitterTokenData tokenData) {}
		
		public void getRequestHeaders(IAppContext appContext, TwitterTokenData tokenData, Map<String, String> headers) {}
		
		public String getRequest() {
			return this.request;
		}
		
		public String getUrl() {
			return this.url;
		}
		
		public List<TwitterEntry> parseResult(File file, int maxItems) throws IOException {
			return parseTweets(file, maxItems, tweetsField);
		}
		
		String request;
		String url;
		String tweetsField;
	}

	public static List<TwitterEntry> parseTweets(File file, int maxItems, String tweetsField) throws IOException {
		// The file is always read as UTF-8, and the reader is closed even if parsing fails.
		Reader input = new BufferedReader(new InputStreamReader(new FileInputStream(file), Strings.UTF8));
		try {
			return parseTweets(input, maxItems, tweetsField);
		} finally {
			input.close();
		}
	}

	static String FIELD_RESULT_ERROR = "nverror";
	static final String JSON_TW_TEXT = "text";
	static final String JSON_TW_ID = "id";
	static final String JSON_TW_DATE = "created_at";

	static final String JSON_TW_USER = "user";
	static final String JSON_TW_USER_ID = "id";
	static final String JSON_TW_ENTITIES = "entities";
	static final String JSON_TW_ENTITY_URLS = "urls";
	static final String JSON_TW_ENTITY_MEDIA = "media";
	static final String JSON_TW_ENTITY_MEDIA_URL = "media_url";
	static final String JSON_TW_ENTITY_MEDIA_TYPE = "type";
	static final String JSON_TW_ENTITY_MEDIA_PHOTO_TYPE = "photo";
	static final String JSON_TW_USER_NAME = "screen_name";
	static final String JSON_TW_USER_IMAGE = "profile_image_url";

	public static List<TwitterEntry> parseTweets(Reader input, int maxCount) throws IOException {
		return parseTweets(input, maxCount, null);
	}

	public static List<TwitterEntry> parseTweets(Reader input, int maxCount, String field) throws IOException {
		JsonElement resultData = new JsonParser().parse(input);
		// A JSON object carrying an "nverror" field is turned into an IOException with that
		// field's text.
		if (resultData.isJsonObject() && resultData.getAsJsonObject().get(FIELD_RESULT_ERROR) != null) {
			throw new IOException("error fetching twitter data: " + resultData.getAsJsonObject().get(FIELD_RESULT_ERROR).getAsString());
		} 
				
		JsonArray elements;
		// With a null or empty field name, the whole document must itself be an array.
		if (!StringUtils.isEmpty(field)) {
			elements = resultData.getAsJsonObject().getAsJsonArray(field);
		} else {
			elements = resultData.getAsJsonArray();
		}
		return parseTweets(elements, maxCount);
	}

	public static List<TwitterEntry> parseTweets(JsonArray elements, int maxCount) throws IOException {
		// maxCount limits the elements examined, not the entries kept: with maxCount 5 and two of
		// the first five lacking text or a user, three entries come back.
		List<TwitterEntry> result = new ArrayList<TwitterEntry>(Math.min(maxCount, 20)); // estimate max parsed item count
		for (int i = 0; i < elements.size() && i < maxCount; ++i) {
			TwitterEntry twitterEntry = parseTwitterItem(elements.get(i).getAsJsonObject());
			if (twitterEntry != null) {
				result.add(twitterEntry);
			}
		}
		return result;
	}

	/**
	 * FastDateFormat instances are thread-safe, so one static parser serves all calls.
	 */
	final static FastDateFormat TWITTER_DATE_PARSER = FastDateFormat.getInstance("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
	
	public static TwitterEntry parseTwitterItem(JsonObject entry) throws IOException {
		try {
			JsonElement userElement = entry.get(JSON_TW_USER);
			String text = entry.get(JSON_TW_TEXT).getAsString();
			// Items without text or without a user object are skipped by returning null.
			if (StringUtils.isEmpty(text) || userElement == null || !userElement.isJsonObject()) {
				return null;
			}
			
			TwitterEntry twitterItem = new TwitterEntry();
			
			twitterItem.setId(entry.get(JSON_TW_ID).getAsString());
			twitterItem.setDate(TWITTER_DATE_PARSER.parse(entry.get(JSON_TW_DATE).getAsString()).getTime());
			
			JsonObject user = userElement.getAsJsonObject();
			twitterItem.setUserId(user.get(JSON_TW_USER_ID).getAsString());
			twitterItem.setUserName(user.get(JSON_TW_USER_NAME).getAsString());
			String url = user.get(JSON_TW_USER_IMAGE).getAsString();
			if (url != null) {
				// Removing "_normal" turns a name like abc_normal.jpg into abc.jpg.
				url = url.replace("_normal", "");
			}
			twitterItem.setUserPicUrl(url);
			
			JsonObject entities = entry.getAsJsonObject(JSON_TW_ENTITIES);
			List<String> photos = new ArrayList<String>() ;
			if (entities != null) {
				JsonArray media = entities.getAsJsonArray(JSON_TW_ENTITY_MEDIA);
				if (media != null && media.size() > 0) {
					for (int i = 0; i < media.size(); ++i) {
						JsonElement entryMedia = media.get(i);
						if (entryMedia.isJsonObject()) {
							JsonObject mediaObject = entryMedia.getAsJsonObject();
							String type = mediaObject.get(JSON_TW_ENTITY_MEDIA_TYPE).getAsString();
							// Only media entries of type photo are kept; the first one also
							// becomes the item's main image.
							if (JSON_TW_ENTITY_MEDIA_PHOTO_TYPE.equals(type)) {
								photos.add(mediaObject.get(JSON_TW_ENTITY_MEDIA_URL).getAsString());
							}
						}
					}
				}
				
				// replace entity links
				JsonArray urls = entities.getAsJsonArray(JSON_TW_ENTITY_URLS);
				if (urls != null && urls.size() > 0) {
					// String.replace swaps every occurrence of each short link in the text for its
					// expanded form.
					for (int urlIdx = 0; urlIdx < urls.size(); ++urlIdx) {
						JsonObject urlEntity = urls.get(urlIdx).getAsJsonObject();
						String entityUrl = urlEntity.get("url").getAsString();
						String expandedUrl = urlEntity.get("expanded_url").getAsString();
						text = text.replace(entityUrl, expandedUrl); 
					}
				}
			}
			
			twitterItem.setImageSources(photos);
			if (!photos.isEmpty()) {
				twitterItem.setImageUrl(photos.get(0));
			}
						
			twitterItem.setText(text);
			
			return twitterItem;
		} catch (ParseException ex) {
			// Only a bad created_at value lands here; it becomes an IOException, so one
			// unparseable date aborts the whole parseTweets call.
			AppContext.logger().error(TwitterApi.class, "can't parse json entry", ex);
			// The message quotes the first ten characters of the entry's JSON, and the full entry
			// goes to the log.
			String errMsg = "can't parse json entry '" + entry.toString().substring(0, 10) + "...' to twitter item"; 
			AppContext.logger().error(TwitterApi.class, errMsg + ", full entry: " + entry.toString()); 
			throw new IOException(errMsg, ex);
		}
	}
}
