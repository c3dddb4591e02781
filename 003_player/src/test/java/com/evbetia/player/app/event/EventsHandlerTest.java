/*
 * Tests how the EventsHandler singleton picks the item for audience events and how PlaylistRotator
 * plays that item. Each test starts from five items parsed from JSON and registered anew. One item
 * has no event. Three are tied to the male event: one plays only on its event and one has expired.
 * The last is tied to the female event. The first test checks that the item with the fewest
 * triggers wins, that unknown events give null, and that counts reset on a new day. The second
 * checks that a play-only-on-event item is left out of the normal round.
 */
package com.evbetia.player.app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.PlaylistRotator;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.item.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Which item an audience event plays. Items are parsed as ScreenModel parses the
 * backend's JSON and registered with the events handler as a loaded screen registers them.
 */
public class EventsHandlerTest {

    static final String MALE = "tm-adult-male";
    static final String FEMALE = "tm-adult-female";

    /**
     * The handler is one shared instance, so state from earlier tests stays until register clears
     * it.
     */
    EventsHandler handler = EventsHandler.getInstance();
    PlaylistModel screen;

    @Before
    public void register() {
        screen = ScreenModel.SCREEN_GSON.fromJson("{\"playlists\":[{\"playlistKey\":\"main\",\"playlistItems\":["
                + "{\"creativeKey\":\"all.jpg\",\"duration\":10},"
                + "{\"creativeKey\":\"men1.jpg\",\"duration\":5,\"eventTypesList\":[\"" + MALE + "\"],\"playOonlyOnEvent\":true},"
                + "{\"creativeKey\":\"men2.jpg\",\"duration\":5,\"eventTypesList\":[\"" + MALE + "\"]},"
                + "{\"creativeKey\":\"old.jpg\",\"duration\":5,\"eventTypesList\":[\"" + MALE + "\"],\"expireDate\":\"2000-01-01 00:00:00\"},"
                + "{\"creativeKey\":\"women.jpg\",\"duration\":5,\"eventTypesList\":[\"" + FEMALE + "\"]}]}]}", PlaylistModel.class);
        handler.clearRegisteredPlaylistItems();
        for (PlaylistItem<?> item : screen.getPlaylists().get(0).getPlaylistItems()) {
            handler.registerPlaylistItem(item);
        }
    }

    /** The item the events trigger, counted as played as PlaylistPresenter counts it. */
    String trigger(String... events) {
        // The count read after onTrigger is still the one from the moment of choice, as the first
        // pick shows 0.
        PlaylistItemTrigger trigger = handler.getPlaylistItemToTrigger(List.of(events));
        handler.onTrigger(trigger);
        return trigger.getPlaylistItem().getKey() + "/" + trigger.getTriggers();
    }

    @Test
    public void theLeastTriggeredPlayableItemIsChosenAndCountsStartAgainEachDay() {
        assertEquals("men1.jpg/0", trigger(MALE));
        assertEquals("men2.jpg/0", trigger(MALE));
        // men1.jpg and men2.jpg now have one trigger each, so women.jpg with none wins for the
        // pair of events.
        assertEquals("women.jpg/0", trigger(MALE, FEMALE));
        // With all three at one trigger, men1.jpg is picked; old.jpg is never picked because it
        // has expired.
        assertEquals("men1.jpg/1", trigger(MALE, FEMALE));
        assertEquals("women.jpg/1", trigger(FEMALE, MALE));
        assertNull(handler.getPlaylistItemToTrigger(List.of("tm-child-male")));

        // the first event of another day finds every count back at 0
        handler.eventsToPlaylistItems.get(MALE).lastEventTime -= 24 * 60 * 60 * 1000L;
        assertEquals(0, handler.getPlaylistItemToTrigger(List.of(MALE)).getTriggers());
    }

    @Test
    public void anItemThatPlaysOnlyOnItsEventIsLeftOutOfTheRoundButPlaysWhenTriggered() {
        PlaylistRotator rotator = new PlaylistRotator(screen);
        // an event before the first item plays its item first
        rotator.setPlaylistItemTrigger(handler.getPlaylistItemToTrigger(List.of(MALE)));
        rotator.nextItem();
        assertEquals("men1.jpg", rotator.getItem().getKey());
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rotator.nextItem();
            played.add(rotator.getItem().getKey());
        }
        // men1.jpg is skipped in the round because it plays only on its event, and old.jpg is
        // skipped because it has expired.
        assertEquals(List.of("all.jpg", "men2.jpg", "women.jpg", "all.jpg"), played);

        rotator.setPlaylistItemTrigger(handler.getPlaylistItemToTrigger(List.of(MALE)));
        rotator.nextItem();
        assertEquals("men1.jpg", rotator.getItem().getKey());
        rotator.nextItem();
        // After the triggered item the round goes on where it stopped, after all.jpg.
        assertEquals("men2.jpg", rotator.getItem().getKey());
    }
}
