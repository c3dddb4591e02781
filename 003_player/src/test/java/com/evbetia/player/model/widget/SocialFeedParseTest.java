package com.evbetia.player.model.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.model.widget.base.ISocialData;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.model.widget.instagram.InstagramApi;

import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Facebook album / album group and Instagram: their hosts are fixed in the code, so the
 * query URLs are checked as built and the answers as parsed, from the web stand-in's data.
 */
public class SocialFeedParseTest {

    static final Path DATA = Paths.get("../stubs/web/data");
    static final String FQL = "https://graph.facebook.com/fql?q=";

    static List<String> ids(List<ISocialData> media) {
        return media.stream().map(ISocialData::getId).collect(Collectors.toList());
    }

    /** What Graph answers for an album: its photos under "data", as the web stand-in serves them. */
    static String graphAnswer(String albumId) throws Exception {
        return "{\"data\":" + Files.readString(DATA.resolve("facebook/" + albumId + ".json")) + "}";
    }

    static String fql(String url) {
        assertTrue(url, url.startsWith(FQL));
        return URLDecoder.decode(url.substring(FQL.length()), StandardCharsets.UTF_8);
    }

    @Test
    public void facebookQueriesAndPhotoAnswers() throws Exception {
        List<String> albums = List.of("1001", "1002");
        // album group: photo media by comment count; album: photo URLs, default order, limit at least 1
        String media = fql(FacebookGraph.getAlbumPhotoMediaQueryUrl(null, albums, 15, FacebookGraph.PHOTOS_ORDER_BY_COMMENTS));
        assertTrue(media, media.endsWith(" FROM photo WHERE album_object_id in ('1001','1002') order by comment_info.comment_count desc LIMIT 15"));
        assertEquals("SELECT src_big FROM photo WHERE album_object_id in ('1001','1002') order by modified desc LIMIT 1",
                fql(FacebookGraph.getAlbumPhotoUrlsQueryUrl(null, albums, 0, null)));

        String answer = graphAnswer("1001");
        List<ISocialData> photos = FacebookGraph.parseAlbumPhotoMediaResults(answer, 25, 0L);
        assertEquals(List.of("100101", "100102"), ids(photos));
        ISocialData first = photos.get(0);
        assertEquals(21, first.getLikeCount());
        assertEquals(4, first.getCommentCount());
        assertEquals(1714986000000L, (long) first.getDate());
        assertEquals("Opening day in the lobby", first.getText());
        assertEquals("http://localhost/media/fb-1.png", first.getImageUrl());
        assertEquals("5001", first.getUserId());
        // the group's maxDays: older photos are dropped
        assertEquals(List.of("100102"), ids(FacebookGraph.parseAlbumPhotoMediaResults(answer, 25, 1715000000000L)));
        assertEquals(List.of("http://localhost/media/fb-1.png", "http://localhost/media/fb-2.png"),
                FacebookGraph.parseAlbumPhotoResults(new StringReader(answer)));
    }

    @Test
    public void facebookBadEntriesAreSkippedAndAnAnswerWithoutPhotosFails() {
        String oneBad = "{\"data\":[{\"object_id\":\"1\",\"created\":5},"
                + "{\"object_id\":\"2\",\"created\":5,\"owner\":\"9\",\"src_big\":\"http://x/2.png\",\"caption\":\"\"}]}";
        assertEquals(List.of("2"), ids(FacebookGraph.parseAlbumPhotoMediaResults(oneBad, 25, 0L)));
        assertEquals(List.of("http://x/2.png"), FacebookGraph.parseAlbumPhotoResults(new StringReader(oneBad)));

        String graphError = "{\"error\":{\"message\":\"Unsupported get request\",\"type\":\"GraphMethodException\",\"code\":100}}";
        assertThrows(RuntimeException.class, () -> FacebookGraph.parseAlbumPhotoMediaResults(graphError, 25, 0L));
        assertThrows(RuntimeException.class, () -> FacebookGraph.parseAlbumPhotoResults(new StringReader(graphError)));
    }

    @Test
    public void instagramQueriesAndMediaAnswers() throws Exception {
        InstagramApi api = new InstagramApi();
        String byTag = api.getRecentMediaByTagUrl("signage", null);
        assertTrue(byTag, byTag.startsWith("https://api.instagram.com/v1/tags/signage/media/recent?client_id="));
        String byUser = api.getRecentMediaByUserUrl(null, "7001", null);
        assertTrue(byUser, byUser.startsWith("https://api.instagram.com/v1/users/7001/media/recent?client_id="));

        String answer = Files.readString(DATA.resolve("instagram/tag-signage.json"));
        List<ISocialData> photos = api.parsePhotoResults(answer, 5, 0L);
        // newest first
        assertEquals(List.of("ig-102", "ig-101"), ids(photos));
        ISocialData older = photos.get(1);
        assertEquals(1715072400000L, (long) older.getDate());
        assertEquals("http://localhost/media/ig-1.png", older.getImageUrl());
        assertEquals(14, older.getLikeCount());
        assertEquals(3, older.getCommentCount());
        assertEquals("7001", older.getUserId());
        assertEquals("lobby.screens", older.getUserName());
        assertEquals("http://localhost/media/ig-user.png", older.getUserPicUrl());
        assertEquals("Our #signage wall is up", older.getText());
        assertNull(photos.get(0).getText());
        // maxEntries keeps the newest; the default maxDays (60) drops these photos
        assertEquals(List.of("ig-102"), ids(api.parsePhotoResults(answer, 1, 0L)));
        assertEquals(List.of(), api.parsePhotoResults(answer, 5, System.currentTimeMillis() - 60 * 24 * 3600 * 1000L));

        String noData = "{\"meta\":{\"error_type\":\"APINotFoundError\",\"code\":400}}";
        assertThrows(RuntimeException.class, () -> api.parsePhotoResults(noData, 5, 0L));
    }
}
