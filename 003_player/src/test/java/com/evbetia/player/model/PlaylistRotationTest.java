package com.evbetia.player.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.util.StringDateUtil;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * Which item plays next. Screens and items are parsed as ScreenModel parses the backend's
 * JSON; an item may play only inside its schedule (dates, recurrence time, days); the rotator is
 * driven as PlaylistPresenter drives it: pick the next item, then credit the time it played.
 */
public class PlaylistRotationTest {

    static final String EXPIRED = ",\"expireDate\":\"2000-01-01 00:00:00\"";

    static PlaylistModel screen(String... playlists) {
        return ScreenModel.SCREEN_GSON.fromJson("{\"playlists\":[" + String.join(",", playlists) + "]}", PlaylistModel.class);
    }

    static String playlist(String key, int channelMinutes, String... items) {
        return "{\"playlistKey\":\"" + key + "\",\"channelTime\":" + channelMinutes + ",\"playlistItems\":[" + String.join(",", items) + "]}";
    }

    static String item(String key, int seconds, String extra) {
        return "{\"creativeKey\":\"" + key + "\",\"duration\":" + seconds + extra + "}";
    }

    static boolean allowed(String schedule) {
        return ScreenModel.SCREEN_GSON.fromJson(item("a.jpg", 5, schedule), PlaylistItem.class).isAllowedToPlay();
    }

    static String date(LocalDateTime time) {
        return "\"" + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(time) + "\"";
    }

    static String recurrence(int start, int end) {
        return ",\"startReccurenceTime\":" + start + ",\"expireReccurenceTime\":" + end;
    }

    static Date today(int hour) {
        return Date.from(LocalDateTime.now().withHour(hour).withMinute(0).withSecond(0).withNano(0).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Plays count items; returns their keys, adds play time per playlist to time[]. */
    static List<String> play(PlaylistRotator rotator, int count, long[] time, List<Boolean> roundEnds) {
        List<String> played = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rotator.nextItem();
            PlaylistItem<?> item = rotator.getItem();
            played.add(item.getKey());
            roundEnds.add(rotator.isRoundFinished());
            long duration = item.getDuration() * 1000L;
            time[rotator.getItemRotator().getPlaylistIndex()] += duration;
            rotator.addPlayTime(duration, rotator.getItemRotator());
        }
        return played;
    }

    @Test
    public void unknownOrKeylessItemsBecomeErrorItems() {
        for (String bad : List.of("{\"creativeKey\":\"a.xyz\"}", "{\"duration\":5}")) {
            assertTrue(bad, ScreenModel.SCREEN_GSON.fromJson(bad, PlaylistItem.class) instanceof ErrorItem);
        }
    }

    @Test
    public void startAndExpireDatesLimitPlay() {
        LocalDateTime now = LocalDateTime.now();
        assertTrue(allowed(""));
        assertTrue(allowed(",\"startDate\":\"0000-00-00 00:00:00\",\"expireDate\":\"9999-12-30 00:00:00\""));
        assertTrue(allowed(",\"startDate\":" + date(now.minusDays(1)) + ",\"expireDate\":" + date(now.plusDays(1))));
        assertFalse("not started yet", allowed(",\"startDate\":" + date(now.plusHours(1))));
        assertFalse("expired", allowed(",\"expireDate\":" + date(now.minusHours(1))));
    }

    @Test
    public void recurrenceTimeAndDaysLimitPlay() {
        int now = LocalTime.now().toSecondOfDay();
        int day = 24 * 3600;
        // from an hour ago to an hour ahead (an overnight window when it spans midnight)
        assertTrue(allowed(recurrence((now - 3600 + day) % day, (now + 3600) % day)));
        assertFalse(allowed(recurrence((now + 3600) % day, (now + 7200) % day)));
        // -1 means not set, like a missing value: no time window
        assertTrue(allowed(recurrence(-1, -1)));

        int todayBit = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1); // bit 0 = Sunday
        assertTrue(allowed(",\"selectedReccurenceDays\":" + todayBit));
        assertFalse(allowed(",\"selectedReccurenceDays\":" + (127 & ~todayBit)));
    }

    @Test
    public void overnightRecurrenceWindowSpansMidnight() {
        int from22 = 22 * 3600;
        int to06 = 6 * 3600;
        assertTrue(StringDateUtil.isTimeWithinRecurrenceTime(from22, to06, today(23)));
        assertTrue(StringDateUtil.isTimeWithinRecurrenceTime(from22, to06, today(3)));
        assertTrue(StringDateUtil.isTimeWithinRecurrenceTime(from22, to06, today(22)));
        assertFalse(StringDateUtil.isTimeWithinRecurrenceTime(from22, to06, today(6)));
        assertFalse(StringDateUtil.isTimeWithinRecurrenceTime(from22, to06, today(12)));
        // the same hours as a daytime window
        assertTrue(StringDateUtil.isTimeWithinRecurrenceTime(to06, from22, today(12)));
        assertFalse(StringDateUtil.isTimeWithinRecurrenceTime(to06, from22, today(23)));
    }

    @Test
    public void itemsPlayInOrderSkippingThoseNotAllowed() {
        PlaylistModel model = screen(playlist("main", 0, item("a.jpg", 10, ""), item("old.jpg", 10, EXPIRED),
                item("b.png", 10, ""), item("c.mp4", 10, EXPIRED)));
        List<Boolean> roundEnds = new ArrayList<>();
        List<String> played = play(new PlaylistRotator(model), 5, new long[1], roundEnds);

        assertEquals(List.of("a.jpg", "b.png", "a.jpg", "b.png", "a.jpg"), played);
        // a round ends each time the playlist wraps to its start
        assertEquals(List.of(true, false, true, false, true), roundEnds);
    }

    @Test
    public void channelTimeSharesPlayTimeBetweenPlaylists() {
        // main has 2 minutes of channel time, second 1 minute: main gets two thirds of the time
        PlaylistModel model = screen(playlist("main", 2, item("a.jpg", 10, ""), item("b.jpg", 20, "")),
                playlist("second", 1, item("ad1.png", 10, ""), item("ad2.png", 5, "")));
        long[] time = new long[2];
        List<String> played = play(new PlaylistRotator(model), 120, time, new ArrayList<>());

        assertEquals(2.0 / 3, (double) time[0] / (time[0] + time[1]), 0.03);
        assertTrue(played.contains("ad2.png"));
        // each playlist keeps its own order while they interleave
        List<String> main = new ArrayList<>(played);
        main.retainAll(List.of("a.jpg", "b.jpg"));
        for (int i = 1; i < main.size(); i++) {
            assertFalse("main order broken at " + i, main.get(i).equals(main.get(i - 1)));
        }

        // a playlist with nothing allowed gives its time to the others
        model = screen(playlist("main", 1, item("a.jpg", 10, "")), playlist("second", 3, item("ad.png", 10, EXPIRED)));
        time = new long[2];
        assertEquals(List.of("a.jpg", "a.jpg", "a.jpg"), play(new PlaylistRotator(model), 3, time, new ArrayList<>()));
        assertEquals(0, time[1]);
    }
}
