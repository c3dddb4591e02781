/*
 * Checks that a widget whose first update fails still reports its loading as finished. A subclass
 * points the update handler at the shared BackendTestServer. The server is set to answer the tag
 * URL with 400, and the test then polls until the model reports an error. The context is started
 * once for the class and stopped after it.
 */
package com.evbetia.player.model.widget.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.model.BackendTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Instagram single: a load that fails (an unknown tag answers 400) ends the widget's
 * loading with an error, so the screen that waits on it can start.
 */
public class InstagramLoadServerTest {

    static BackendTestServer server;
    static Path home;
    static IJavaAppContext context;

    /**
     * The widget with the update handler it makes itself, asking this server instead of the fixed
     * Instagram host.
     */
    static class ServedInstagramModel extends InstagramWidgetModel {
        @Override
        public void init(int order) {
            super.init(order);
            // This replaces the handler made in super.init, so it has to come after that call; tag
            // must already be set, which the test does before calling init.
            setUpdateHandler(new InstagramUpdateHandler(this, server.url() + "v1/tags/" + tag + "/media/recent", cacheName));
        }
    }

    @BeforeClass
    public static void startContext() throws Exception {
        server = new BackendTestServer();
        home = Files.createTempDirectory("instagram-test");
        context = server.startContext(home, "instagramtest", "");
    }

    @AfterClass
    public static void stopContext() throws Exception {
        server.stopContext(context, home);
    }

    @Test
    public void failedLoadFinishesLoadingWithAnError() throws Exception {
        String path = "/v1/tags/nosuchtag/media/recent";
        server.failNext(path, 400);
        ServedInstagramModel model = new ServedInstagramModel();
        model.tag = "nosuchtag";
        model.init(0);
        // Before any update has run, the widget has not finished loading.
        assertFalse(model.isLoadingElementsFinished());
        try {
            model.runUpdate();
            // Polls every 50 ms for at most 20 seconds; if no error arrives in that time, the
            // assertions below fail rather than hang.
            long end = System.currentTimeMillis() + 20_000;
            while (!model.hasError() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // A single recorded status of 400 shows the handler made no second request during the
            // wait.
            assertEquals(List.of(400), server.statuses(path));
            assertTrue(model.getErrorText(), model.getErrorText().contains("error 400"));
            // Loading counts as finished, but the model is not completely loaded: the failure ends
            // the wait without counting as content.
            assertTrue(model.isLoadingElementsFinished());
            assertFalse(model.isCompletelyLoaded());
        } finally {
            model.terminate();
        }
    }
}
