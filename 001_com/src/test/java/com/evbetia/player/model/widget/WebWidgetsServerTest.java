/*
 * Drives the widget layer end to end through a BackendTestServer that is started once for the
 * whole class. The first test puts feed files and a composite creative on the server, activates a
 * ScreenModel, and inspects each child widget model once the composite has finished loading. The
 * second test passes a saved weather feed and an error answer straight to the weather service's
 * parser. The third serves a poll page from a second HttpServer and loads it into the platform's
 * web page view on the JavaFX thread. The server, home directory and context are static, so every
 * test shares them.
 */
package com.evbetia.player.model.widget;

import static com.evbetia.player.model.BackendTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.model.BackendTestServer;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.widget.base.GsonContentAdapter;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.model.widget.weather.IWeatherService;
import com.evbetia.player.model.widget.weather.WeatherData;
import com.evbetia.player.model.widget.weather.WeatherServiceFactory;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IWebPageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web widgets and feeds through the program's own context: a screen from a backend started here plays a composite
 * with the web stand-in's sample widgets; the feeds it names (RSS 2.0, Atom) come from the same
 * server. A poll page served here shows in the player's web view. The weather host is fixed, so its
 * feed is parsed directly.
 */
public class WebWidgetsServerTest {

    /**
     * A relative path resolves against the working directory, so the sample data is found only
     * when the tests run from a directory whose parent holds that data tree.
     */
    static final Path WEB_DATA = Paths.get("../stubs/web/data");
    /**
     * Set once in startContext and shared by every test; stopContext hands the same context and
     * home back to the server.
     */
    static BackendTestServer server;
    static Path home;
    static IJavaAppContext context;

    @BeforeClass
    public static void startContext() throws Exception {
        server = new BackendTestServer();
        // A new temporary directory on each run means the context always starts from an empty
        // home.
        home = Files.createTempDirectory("web-widgets-test");
        context = server.startContext(home, "webtest", "");
    }

    @AfterClass
    public static void stopContext() throws Exception {
        server.stopContext(context, home);
    }


    /** A widget entry of the stand-in's sample content. */
    static JsonObject sample(String objectType) throws Exception {
        // The whole sample file is read and parsed on every call, so each returned object is a new
        // tree, and a caller's changes (widgetId, url) never reach another call.
        for (JsonElement entry : JsonParser.parseString(Files.readString(WEB_DATA.resolve("widgets-sample.json"))).getAsJsonArray()) {
            // Compares objectType exactly; an entry with no objectType makes get return null and
            // throws a NullPointerException here instead of being skipped.
            if (entry.getAsJsonObject().get("objectType").getAsString().equals(objectType)) {
                return entry.getAsJsonObject();
            }
        }
        // When no entry matches, the test fails with the requested type as its message.
        throw new AssertionError(objectType);
    }

    /** The sample RSS widget reading feed from this server. */
    static JsonObject rss(int widgetId, String feed) throws Exception {
        JsonObject rss = sample("::RssPlayerVO");
        rss.addProperty("widgetId", widgetId);
        // server.url() must end in '/', since "rss/" is appended straight to it; rss(1,
        // "news.xml") points at the /rss/news.xml path registered in the first test.
        rss.getAsJsonObject("rssFormat").addProperty("url", server.url() + "rss/" + feed);
        return rss;
    }

    static List<String> ids(RssWidgetModel rss) {
        // Entry ids in feed order; the tests compare whole lists, so both order and count matter.
        return rss.getEntries().stream().map(entry -> entry.id).collect(Collectors.toList());
    }

    static String text(String file) throws Exception {
        // Reads a sample file as text so it can be registered on the server as a response body.
        return Files.readString(WEB_DATA.resolve(file));
    }

    @Test
    public void compositeWithFeedsTwitterAndUstreamPlays() throws Exception {
        server.put("/rss/news.xml", text("rss/news.xml"));
        server.put("/rss/updates-atom.xml", text("rss/updates-atom.xml"));
        // The title element is never closed, so this document cannot be parsed, which gives the
        // fourth widget its parse error.
        server.put("/rss/broken.xml", "<rss version=\"2.0\"><channel><item><title>cut off");
        JsonArray widgets = new JsonArray();
        widgets.add(rss(1, "news.xml"));
        widgets.add(rss(2, "updates-atom.xml"));
        // missing.xml is never registered on the server, so this widget's load gets a 404.
        widgets.add(rss(3, "missing.xml"));
        widgets.add(rss(4, "broken.xml"));
        widgets.add(sample("...twitter::TwitterScrollPlayerVO"));
        widgets.add(sample("::UstreamPlayerVO"));
        // The composite root is later stored as a JSON string, not as a nested object, so it is a
        // second document inside the getcontent answer.
        JsonObject root = JsonParser.parseString("{\"objectType\":\"::CreativeRootPlayerVO\",\"contentVersion\":3,\"width\":1920,\"height\":1080}").getAsJsonObject();
        root.add("children", widgets);
        JsonObject cnt = JsonParser.parseString("{\"key\":\"web.cnt\",\"duration\":30,\"mediaReferences\":[]}").getAsJsonObject();
        cnt.addProperty("content", root.toString());
        // The key web.cnt must match the creativeKey in the screen answer below, because that is
        // how the playlist item reaches this content.
        server.put("/PlayerBackend/creative/getcontent/web.cnt", cnt.toString());
        server.put(BackendTestServer.SCREEN + "web", "{\"playlists\":[{\"playlistKey\":\"main\",\"playlistItems\":[{\"creativeKey\":\"web.cnt\",\"duration\":30}]}]}");

        // The key "web" selects the screen answer registered under SCREEN + "web".
        ScreenModel screen = new ScreenModel(context, "web", false);
        try {
            screen.activateUpdate();
            // the screen is dispatched once every widget finished loading, failed ones included
            await(() -> screen.getPlaylist().getMainPlaylistKey() != null, "the screen");
            PlaylistModel playlist = screen.getPlaylist();
            // The cast holds because the single playlist item is the composite creative.
            CompositeItem item = (CompositeItem) playlist.getMainPlaylistItems().get(0);
            await(() -> item.playerContent != null, "the composite content");
            assertTrue(item.isLoadingElementsFinished());
            // Children keep the order of the widgets array: indices 0 to 3 are the four feeds, 4
            // is the scrolling social widget and 5 is the video widget.
            List<WidgetModel<?>> children = item.playerContent.contentObject.getChildren();

            RssWidgetModel news = (RssWidgetModel) children.get(0);
            assertEquals(List.of("news-1", "news-2", "news-3"), ids(news));
            TextEntryData first = news.getEntries().get(0);
            // Both sides are Date values built from an Instant, so this checks the parsed UTC
            // moment whatever the default zone.
            assertEquals(Date.from(Instant.parse("2024-05-06T09:00:00Z")), first.date);
            // titleFields date and title, textFields excerpt
            assertEquals(new SimpleDateFormat("dd/MM HH:mm").format(first.date) + " Player goes live in the lobby", first.title);
            assertEquals("The new signage screen in the lobby now shows news, weather and photos.", first.text);
            // The formatted content must also hold text from an entry other than the first.
            assertTrue(news.getFormattedContent().toString().contains("Team lunch on Friday"));
            assertFalse(news.hasError());

            RssWidgetModel atom = (RssWidgetModel) children.get(1);
            // Atom entries use their URN ids as entry ids.
            assertEquals(List.of("urn:sample:updates:1", "urn:sample:updates:2"), ids(atom));
            assertEquals(Date.from(Instant.parse("2024-05-08T10:00:00Z")), atom.getEntries().get(0).date);
            assertEquals("All screens run the new player version.", atom.getEntries().get(0).text);

            String missing = children.get(2).getErrorText();
            // The error text is passed as the assertion message, so a mismatch shows the actual
            // text.
            assertTrue(missing, missing.contains("404"));
            String broken = children.get(3).getErrorText();
            assertTrue(broken, broken.startsWith("error parsing rss"));

            // its credentials stay hidden: the widget fails at init and shows its error, the rest plays
            WidgetModel<?> twitter = children.get(4);
            assertEquals("TwitterScrollWidgetModel", twitter.getClass().getSimpleName());
            // Only the type and the "Error: " prefix are checked; no entries are expected from
            // this widget.
            assertTrue(twitter.getErrorText(), twitter.getErrorText().startsWith("Error: "));

            UstreamWidgetModel ustream = (UstreamWidgetModel) children.get(5);
            assertEquals("http://www.ustream.tv/embed/1524?autoplay=true&controls=false&showtitle=false", ustream.getUrl());
            assertTrue(ustream.isVideoPage());
        } finally {
            screen.terminate();
        }
    }

    @Test
    public void weatherFeedAndYahooErrorFeed() throws Exception {
        IWeatherService yahoo = new WeatherServiceFactory().createWeatherService();
        // The location id becomes the w query parameter of the feed URL, for example "615702"
        // gives w=615702.
        assertEquals("http://weather.yahooapis.com/forecastrss?w=615702", yahoo.getUrl("615702"));

        WeatherData paris;
        // try-with-resources closes the file stream after getData has read from it.
        try (InputStream in = new FileInputStream(WEB_DATA.resolve("weather/615702.xml").toFile())) {
            paris = yahoo.getData(in);
        }
        assertEquals("Paris, FR", paris.title);
        assertEquals("Partly Cloudy", paris.condition);
        assertEquals(14, paris.temperature_c);
        // The pairs agree with each other: 14 °C is 57.2 °F and 10 km is about 6.2 miles, both
        // held as ints.
        assertEquals(57, paris.temperature_f);
        assertEquals(71, paris.humidity);
        assertEquals(10, paris.visibility_km);
        assertEquals(6, paris.visibility_mi);
        // condition images come from the static media server
        assertEquals(server.url() + "static/images/weather/yahoo/30.png", paris.image);

        // what Yahoo answered for an unknown location
        String unknown = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Yahoo! Weather - Error</title>"
                + "<description>Yahoo! Weather Error</description><item><title>City not found</title><description>"
                + "Invalid Input /forecastrss?w=9</description></item></channel></rss>\n";
        // assertThrows accepts any Exception, so only the message is pinned down: the item title
        // of the error feed.
        Exception error = assertThrows(Exception.class, () -> yahoo.getData(new ByteArrayInputStream(unknown.getBytes(StandardCharsets.UTF_8))));
        assertEquals("City not found", error.getMessage());
    }

    @Test
    public void pollPageLoadsAndRunsInThePlayersWebView() throws Exception {
        // the backend test server sends no content type, without which the web view won't show a page
        HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Serves any path under /pages/ from WEB_DATA by dropping the leading slash, so
        // /pages/poll.html reads pages/poll.html, and it sets an HTML content type.
        pages.createContext("/pages/", exchange -> {
            byte[] body = Files.readAllBytes(WEB_DATA.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Passing the exact body length sends a fixed Content-Length instead of a chunked
            // response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pages.start();
        try {
            JsonObject entry = sample("::PollsPlayerVO");
            // Port 0 above lets the system pick a free port; the URL uses the port that was
            // actually bound.
            entry.addProperty("url", "http://127.0.0.1:" + pages.getAddress().getPort() + "/pages/poll.html");
            // The entry goes through the same Gson used for widget content, and the cast checks
            // that the polls type maps to PollWidgetModel.
            PollWidgetModel poll = (PollWidgetModel) GsonContentAdapter.WIDGET_CONTENT_GSON.fromJson(entry, WidgetModel.class);
            // Completed on any final load state, failed or cancelled included, so a failed load
            // ends the wait at once instead of at the timeout.
            CompletableFuture<WebView> done = new CompletableFuture<>();
            // Creating the view and loading it must happen on the JavaFX application thread;
            // runLater throws IllegalStateException if the toolkit is not running.
            javafx.application.Platform.runLater(() -> {
                // as BrowserWidget does: the platform's web page view loads the model's URL
                IWebPageView view = Platform.UI.createWebPageView(null);
                // Relies on the bridge's layout: the view is a Pane whose first child is the
                // WebView, and any other layout breaks these casts.
                WebView web = (WebView) ((Pane) ((ViewBridge) view).getView()).getChildrenUnmodifiable().get(0);
                // The listener is added before loadUrl, so the final state change cannot be
                // missed.
                web.getEngine().getLoadWorker().stateProperty().addListener((property, old, state) -> {
                    if (state == Worker.State.SUCCEEDED || state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
                        done.complete(web);
                    }
                });
                view.loadUrl(poll.getUrl());
            });
            // Waits at most 20 seconds; a TimeoutException fails the test.
            WebView web = done.get(20, TimeUnit.SECONDS);
            // State, visibility and the script result are read in a FutureTask run on the FX
            // thread, because the WebView and its engine may only be touched there.
            FutureTask<List<Object>> page = new FutureTask<>(() -> List.of(web.getEngine().getLoadWorker().getState(), web.isVisible(),
                    web.getEngine().executeScript("document.querySelectorAll('#answers button').length")));
            javafx.application.Platform.runLater(page);
            // loaded, shown, and its script filled in the answers
            assertEquals(List.of(Worker.State.SUCCEEDED, true, 3), page.get(10, TimeUnit.SECONDS));
        } finally {
            // stop(0) shuts the page server down at once, even after a failed assertion.
            pages.stop(0);
        }
    }
}
