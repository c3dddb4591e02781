package com.evbetia.player.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.AppInvokeParams;
import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.app.conf.JavaAppContext;
import com.evbetia.player.app.conf.JavaEnvConf;
import com.evbetia.player.app.store.PropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.BackendTestServer;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.PlayListener;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The external camera as the program joins it: with useExternalCamera on, the screen services poll the camera
 * (a server started here), and the playing screen (stubs/backend sample "camera") switches to the
 * item whose event type names the audience seen, unless the playing item ignores events. The camera address can't carry a port, so the
 * player's address 127.0.0.2 reaches the camera through this JVM's proxy selector.
 */
public class ExternalCameraPlaybackTest {

    static BackendTestServer backend;
    static HttpServer camera;
    /**
     * Written by the test thread and read on the camera server's thread, so it is volatile and
     * replaced whole rather than changed in place. Keys are "section.sex.age", and a missing key
     * counts 0.
     */
    static volatile Map<String, Integer> audience = Map.of();
    /**
     * Each camera request URI in arrival order; handler threads append while the test thread
     * reads.
     */
    static final List<String> cameraRequests = new CopyOnWriteArrayList<>();
    /** labels of the items started */
    static final List<String> started = new CopyOnWriteArrayList<>();
    static Path home;
    static IJavaAppContext context;
    static PlayerViewer viewer;

    @BeforeClass
    public static void startPlayer() throws Exception {
        backend = new BackendTestServer();
        // Port 0 takes a free port, which only the proxy selector below carries, because the
        // player's camera URL has none.
        camera = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        camera.createContext("/promStatus.cgi", ExternalCameraPlaybackTest::answerStatus);
        camera.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of("127.0.0.2".equals(uri.getHost()) ? new Proxy(Proxy.Type.HTTP, camera.getAddress()) : Proxy.NO_PROXY);
            }

            // Nothing is rerouted on failure; the connection error reaches the player as it is.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException ex) {
            }
        });
        home = Files.createTempDirectory("camera-test");
        backend.configurePlayer(home, "cameratest", "useExternalCamera=true\nexternalCameraIP=127.0.0.2\nscreeenkey=camera\n");
        Platform.startup(() -> { });
        context = JavaAppContext.initFromApp(new AppInvokeParams(Map.of("instanceId", "cameratest")));
        // The viewer is built, started and given its listener on the FX thread; onFx blocks here
        // for up to 10 s.
        PlayerViewerPlaybackTest.onFx(() -> {
            viewer = PlayerViewerPlaybackTest.showViewer(context);
            viewer.start(636, 360);
            viewer.getScreenPresenter().addPlayListener(new PlayListener() {
                @Override
                public void onItemStarting(ScreenPresenter screen, PlaylistPresenter playlist, PlaylistItemPresenter<? extends PlaylistItem<?>> item) {
                    started.add(item.getModel().getCreativeLabel());
                }
            });
            return null;
        });
    }

    @AfterClass
    public static void closePlayer() throws Exception {
        // The viewer stops before the camera and backend, so it is not polling a closed server
        // while it shuts down.
        PlayerViewerPlaybackTest.onFx(() -> PlayerViewerPlaybackTest.closeViewer(viewer));
        camera.stop(0);
        backend.stopContext(context, home);
    }

    /** The camera's status: PROM/Ad/Presence|Viewers/General/Detailed/Males|Females/age counts. */
    static void answerStatus(HttpExchange ex) throws IOException {
        // Twelve counts are written: 2 sections × 2 sexes × 3 ages. With audience
        // {"Presence.Males.Adults":1}, Presence/Males gives
        // <Children>0</Children><Adults>1</Adults><Seniors>0</Seniors>, and every other count is
        // 0.
        cameraRequests.add(ex.getRequestURI().toString());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><PROM><Ad>");
        for (String section : List.of("Presence", "Viewers")) {
            xml.append("<").append(section).append("><General><Detailed>");
            for (String sex : List.of("Males", "Females")) {
                xml.append("<").append(sex).append(">");
                for (String age : List.of("Children", "Adults", "Seniors")) {
                    xml.append("<").append(age).append(">").append(audience.getOrDefault(section + "." + sex + "." + age, 0)).append("</").append(age).append(">");
                }
                xml.append("</").append(sex).append(">");
            }
            xml.append("</Detailed></General></").append(section).append(">");
        }
        byte[] body = xml.append("</Ad></PROM>").toString().getBytes(StandardCharsets.UTF_8);
        // The length is known before sending, so the body goes out with a fixed Content-Length and
        // is not chunked.
        ex.sendResponseHeaders(200, body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void theItemOfTheAudienceSeenPlaysAtOnceUnlessThePlayingItemIgnoresEvents() throws Exception {
        // nobody seen: the round passes over the item that plays only on its event
        PlayerViewerPlaybackTest.await(() -> started.contains("Notice"), 40_000, "the item that ignores events");
        // With every count at 0, the first round is exactly these three labels in this order. The
        // event-only item is passed over.
        assertEquals(List.of("Everyone", "Adult women", "Notice"), started);
        // Two or more requests show the camera is polled repeatedly, not once at start.
        assertTrue("camera polled", cameraRequests.size() >= 2);

        // men seen while "Notice" (8 s) plays: it plays on, then their item cuts "Everyone" (10 s) short
        long noticeStarted = System.currentTimeMillis();
        // Adult men are counted in both sections.
        audience = Map.of("Presence.Males.Adults", 1, "Viewers.Males.Adults", 1);
        PlayerViewerPlaybackTest.await(() -> started.contains("Adult men"), 15_000, "item of event tm-adult-male");
        long waited = System.currentTimeMillis() - noticeStarted;
        // More than 7 s shows that "Notice" (8 s) was not cut short. Less than 12 s shows the
        // men's item started long before "Everyone" would have ended at about 18 s.
        assertTrue(started + " after " + waited, waited > 7_000 && waited < 12_000);
        // Each poll has the same absolute URL with camIndex=0, which shows it went through the
        // proxy route above.
        assertTrue(cameraRequests.toString(), cameraRequests.stream().allMatch("http://127.0.0.2/promStatus.cgi?camIndex=0"::equals));
    }

    @Test
    public void cameraAddressIsAnIpWithoutPortElseTheDefault() {
        // A plain map behind PropertyStore lets the test change the preference between calls to
        // getExternalCameraIP.
        Map<String, Object> preferences = new HashMap<>();
        SharedStore store = new SharedStore(new JavaEnvConf(context, new PropertyStore(preferences)));
        preferences.put("externalCameraIP", "127.0.0.2");
        assertEquals("127.0.0.2", store.getExternalCameraIP());
        // A port, the name localhost and a dotted host name all give the default address. The
        // invalid value is the assertion message, so a failure names it.
        for (String invalid : List.of("127.0.0.1:18873", "localhost", "camera.local")) {
            preferences.put("externalCameraIP", invalid);
            assertEquals(invalid, "192.168.2.210", store.getExternalCameraIP());
        }
    }
}
