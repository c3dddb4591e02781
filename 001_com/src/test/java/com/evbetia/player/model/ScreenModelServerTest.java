/*
 * Drives ScreenModels through one context and one backend shared by the class, with preferences
 * that make the models poll the backend often. Each test serves screens through put and failNext,
 * creates models with play, waits until the playlist is ready, then inspects the model, the cache
 * and the backend's status log. play records each model so it is terminated after the test, and it
 * collects error texts the models report. The backend log and the cache persist across tests, so
 * some assertions allow for media that another test already fetched.
 */
package com.evbetia.player.model;

import static com.evbetia.player.model.BackendTestServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.platform.impl.ui.view.graphics.JfxGraphicsFactory;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.paint.Paint;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Screen play through the program's own context: a ScreenModel loads its screen JSON, media, composite
 * content and fonts from a backend started here, keeps polling it (syncFrequency), and falls back
 * on retries and the cache when the backend fails.
 */
public class ScreenModelServerTest {

    static BackendTestServer backend;
    static Path home;
    static IJavaAppContext context;
    /**
     * Terminated after each test so that no model keeps polling into the next one.
     */
    final List<ScreenModel> models = new ArrayList<>();
    /** failures the models dispatch to their listeners (the screen presenter shows them) */
    final List<String> failures = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startContext() throws Exception {
        backend = new BackendTestServer();
        home = Files.createTempDirectory("screen-model-test");
        // syncFrequency in minutes: a poll about every 1.2 s
        context = backend.startContext(home, "screentest", "syncFrequency=0.02\n");
    }

    @AfterClass
    public static void stopContext() throws Exception {
        backend.stopContext(context, home);
    }

    @After
    public void terminateModels() {
        models.forEach(ScreenModel::terminate);
    }

    ScreenModel play(String screenKey) {
        // A fresh model per call, listed so terminateModels stops its polling.
        ScreenModel model = new ScreenModel(context, screenKey, false);
        models.add(model);
        // The listener is added before activateUpdate so the first update is not missed.
        model.addModelListener(update -> {
            // a warning (cache used) comes with the same update type but leaves no error
            if (update.hasError() && model.hasError()) {
                failures.add(screenKey + ": " + model.getErrorText());
            }
        });
        model.activateUpdate();
        return model;
    }

    /**
     * screen("a.jpg") gives
     * {"playlists":[{"playlistKey":"main","playlistItems":[{"creativeKey":"a.jpg","duration":5}]}]},
     * and screen() gives an empty item list.
     */
    static String screen(String... creativeKeys) {
        String items = Stream.of(creativeKeys).map(key -> "{\"creativeKey\":\"" + key + "\",\"duration\":5}").collect(Collectors.joining(","));
        return "{\"playlists\":[{\"playlistKey\":\"main\",\"playlistItems\":[" + items + "]}]}";
    }


    static PlaylistModel awaitPlaylist(ScreenModel model, Predicate<PlaylistModel> ready) throws InterruptedException {
        // The main playlist key stays null until a screen has loaded; ready lets a caller wait for
        // particular content.
        await(() -> model.getPlaylist().getMainPlaylistKey() != null && ready.test(model.getPlaylist()), "playlist of " + model.getKey());
        return model.getPlaylist();
    }

    @Test
    public void screenMediaCompositeContentAndFontLoadIntoTheCache() throws Exception {
        // "demo" is served from the data folder, not through put.
        PlaylistModel playlist = awaitPlaylist(play("demo"), p -> true);

        assertEquals(2, playlist.getPlaylists().size());
        for (PlaylistItemsModel items : playlist.getPlaylists()) {
            for (PlaylistItem<?> item : items.getPlaylistItems()) {
                assertTrue(item.getKey() + ": " + item.getErrorText(), item.isCompletelyLoaded());
            }
        }
        // The main playlist's third item is the composite, whose content has 8 children.
        CompositeItem composite = (CompositeItem) playlist.getMainPlaylistItems().get(2);
        assertEquals(8, composite.playerContent.contentObject.getChildren().size());
        // both stops of the root's gradient have alpha 1
        Paint background = JfxGraphicsFactory.INSTANCE.createFill(composite.playerContent.contentObject.getBackgroundFill());
        assertTrue(background.isOpaque());
        // The cached file of a creative is keyed "media." plus its creative key.
        assertArrayEquals(Files.readAllBytes(BackendTestServer.DATA.resolve("creative/clip.mp4")),
                Files.readAllBytes(context.getCacheManager().getCachedFile("media.clip.mp4").toPath()));
        // A single 200 each shows that the composite content and the font were fetched once.
        assertEquals(List.of(200), backend.statuses("/PlayerBackend/creative/getcontent/demo.cnt"));
        assertEquals(List.of(200), backend.statuses("/static/fonts/Quicksand-Regular.ttf"));
        // media shared by the playlist and the composite's widgets is fetched once (at most: another
        // test may have cached it)
        assertTrue(backend.statuses("/PlayerBackend/creative/get/slide1.png").size() <= 1);
    }

    @Test
    public void aTextFlowKeepsItsWordsWhereFormatsAndEntitiesSplitThem() throws Exception {
        // Formatting splits "today" off into a bold span, and the entity &amp; must come out as a
        // single "&".
        String flow = "<flow fontSize=\"30\"><p>Open <span fontWeight=\"bold\">today</span> from 9&amp;10</p></flow>";
        JsonObject text = new JsonObject();
        text.addProperty("objectType", "::TextPlayerVO");
        // The flow XML is passed base64-encoded, as the text widget reads it.
        text.addProperty("textFormatSettings", Base64.getEncoder().encodeToString(flow.getBytes(StandardCharsets.UTF_8)));
        JsonObject cnt = new JsonObject();
        cnt.addProperty("key", "flow.cnt");
        // The content is a JSON string embedded in the content object, with the text widget
        // serialized in place.
        cnt.addProperty("content", "{\"objectType\":\"::CreativeRootPlayerVO\",\"contentVersion\":3,\"children\":[" + text + "]}");
        backend.put("/PlayerBackend/creative/getcontent/flow.cnt", cnt.toString());
        backend.put(BackendTestServer.SCREEN + "flow", screen("flow.cnt"));

        CompositeItem item = (CompositeItem) awaitPlaylist(play("flow"), p -> true).getMainPlaylistItems().get(0);
        // Composite content loads after the playlist, so it gets its own wait.
        await(() -> item.playerContent != null && item.isLoadingElementsFinished(), "the composite content");
        TextWidgetModel shown = (TextWidgetModel) item.playerContent.contentObject.getChildren().get(0);
        assertEquals("Open today from 9&10\n", shown.getFormattedText().toString());
    }

    @Test
    public void pollsAnswered304KeepThePlaylistAndAChangedScreenReplacesIt() throws Exception {
        String path = BackendTestServer.SCREEN + "poll";
        backend.put(path, screen("photo1.jpg"));
        ScreenModel model = play("poll");
        PlaylistModel first = awaitPlaylist(model, p -> true);

        // Two 304 answers show polling went on after the first load, and the playlist object is
        // still the same.
        await(() -> backend.statuses(path).stream().filter(s -> s == 304).count() >= 2, "two polls answered 304");
        assertSame(first, model.getPlaylist());

        // put gives a newer Last-Modified, so the next poll gets 200 with the two-item screen.
        backend.put(path, screen("photo1.jpg", "slide2.png"));
        PlaylistModel second = awaitPlaylist(model, p -> p.getMainPlaylistItems().size() == 2);
        assertNotSame(first, second);
        assertEquals("slide2.png", second.getMainPlaylistItems().get(1).getKey());
        assertTrue(second.getMainPlaylistItems().get(1).isCompletelyLoaded());
    }

    @Test
    public void aResentUnchangedScreenKeepsThePlaylistAndALaterChangeStillArrives() throws Exception {
        // a screen whose playlist has no items yet
        String path = BackendTestServer.SCREEN + "resent";
        backend.put(path, screen());
        ScreenModel model = play("resent");
        PlaylistModel first = awaitPlaylist(model, p -> true);

        // the same screen, sent again in full (another layout of the same JSON)
        backend.put(path, screen() + "\n");
        int requests = backend.statuses(path).size();
        // Only requests made after this put count.
        await(() -> backend.statuses(path).subList(requests, backend.statuses(path).size()).contains(200), "the screen resent");
        // Gives the model time to handle the 200 before checking that it kept the playlist.
        Thread.sleep(200);
        assertSame(first, model.getPlaylist());

        backend.put(path, screen("photo1.jpg"));
        assertEquals(1, awaitPlaylist(model, p -> p.getMainPlaylistItems().size() == 1).getMainPlaylistItems().size());
    }

    @Test
    public void serverErrorsAreRetriedAndFailuresFallBackOnTheCachedScreen() throws Exception {
        String path = BackendTestServer.SCREEN + "flaky";
        backend.put(path, screen("photo2.jpg"));
        // Queued before play, so the first two requests fail.
        backend.failNext(path, 503, 502);
        ScreenModel model = play("flaky");
        awaitPlaylist(model, p -> true);
        // retried within the one update: no failure reached the screen
        assertEquals(List.of(503, 502, 200), backend.statuses(path));
        assertEquals(List.of(), failures);
        model.terminate();
        // The screen JSON as cached under "screen." plus the key, kept for the comparison at the
        // end.
        String cached = context.getCacheManager().getCachedString("screen.flaky");

        // the backend fails: a new start plays the cached screen
        backend.failNext(path, 404);
        ScreenModel again = play("flaky");
        assertEquals("photo2.jpg", awaitPlaylist(again, p -> true).getMainPlaylistItems().get(0).getKey());
        // After 503, 502 and 200, the fourth request is the one answered 404.
        assertEquals(Integer.valueOf(404), backend.statuses(path).get(3));

        // a broken screen JSON never replaces the cached one
        backend.put(path, "<html>proxy error</html>");
        int requests = backend.statuses(path).size();
        await(() -> backend.statuses(path).size() >= requests + 2, "two more polls");
        // At least one of the two polls served the broken body.
        assertTrue(backend.statuses(path).subList(requests, requests + 2).contains(200));
        assertEquals(cached, context.getCacheManager().getCachedString("screen.flaky"));
        assertEquals(1, again.getPlaylist().getMainPlaylistItems().size());
        assertEquals(List.of(), failures);
    }

    @Test
    public void workOfflinePlaysFromTheCacheWithoutAskingTheServer() throws Exception {
        String path = BackendTestServer.SCREEN + "offline";
        backend.put(path, screen("slide1.png", "photo1.jpg"));
        ScreenModel online = play("offline");
        awaitPlaylist(online, p -> true);
        online.terminate();
        // Lets a request already in flight finish before the log is counted.
        Thread.sleep(200);
        int requests = backend.log.size();

        // the settings screen's "work offline" switch is this preference
        context.getEnvConf().getPreferences().putBoolean("workOffline", true);
        try {
            PlaylistModel playlist = awaitPlaylist(play("offline"), p -> true);
            assertEquals(2, playlist.getMainPlaylistItems().size());
            assertTrue(playlist.getMainPlaylistItems().get(0).isCompletelyLoaded());
            // 1.5 s is longer than one poll interval, so a poll would show up in the log.
            Thread.sleep(1500);
            // The message lists any requests made after the count.
            assertEquals(backend.log.subList(requests, backend.log.size()).toString(), requests, backend.log.size());
        } finally {
            // Reset in finally, so the other tests still reach the backend even if this one fails.
            context.getEnvConf().getPreferences().putBoolean("workOffline", false);
        }
    }
}
