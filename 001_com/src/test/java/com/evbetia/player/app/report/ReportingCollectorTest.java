/*
 * Runs a real program context against an in-process HTTP server that records each request's path
 * and body. It answers 200 to every request, except 409 to the first status request. The reporting
 * settings go into the local env properties file before the context starts. The single test hands
 * plays to the report manager and forces them to disk. It then waits for the gzipped media upload,
 * for the info, status, info order, and for the saved info that a new PlayerInfoManager reads
 * back.
 */
package com.evbetia.player.app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.collector.data.MediaReportEntryParser;
import com.evbetia.collector.data.MonitorEntryParser;
import com.evbetia.collector.data.ReportEntryReader;
import com.evbetia.player.app.conf.AppInvokeParams;
import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.app.conf.JavaAppContext;
import com.evbetia.player.model.BackendTestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reporting through the program's own context, with reporting switched on by settings: plays handed to
 * the report manager reach a collector started here as a gzipped media report, and the monitor
 * info goes up first, then the status, whose 409 makes the player send its info again.
 */
public class ReportingCollectorTest {

    static HttpServer collector;
    static Path home;
    static IJavaAppContext context;
    /** "path?query" of each request and its body */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static final List<byte[]> bodies = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startContext() throws Exception {
        // Loopback with port 0 lets the system pick the port, which is read back below to build
        // the URL.
        collector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        collector.createContext("/", ex -> {
            String request = ex.getRequestURI().toString();
            requests.add(request);
            // With no executor set, HttpServer handles exchanges one at a time on its own thread,
            // so index i in requests and bodies belongs to the same exchange.
            bodies.add(ex.getRequestBody().readAllBytes());
            // no info yet for the first status: the collector asks for it
            boolean firstStatus = request.startsWith("/monitor/submit/status")
                    && requests.stream().filter(r -> r.startsWith("/monitor/submit/status")).count() == 1;
            // A length of -1 sends headers only, with no body.
            ex.sendResponseHeaders(firstStatus ? 409 : 200, -1);
            ex.close();
        });
        collector.start();
        String url = "http://127.0.0.1:" + collector.getAddress().getPort() + "/";

        home = Files.createTempDirectory("reporting-test");
        System.setProperty("user.home", home.toString());
        // the settings a machine has in conf/local.env.properties on the class path
        Path localConf = BackendTestServer.localConf();
        Files.createDirectories(localConf.getParent());
        Files.writeString(localConf,
                "reporting.enabled=true\nreporting.interval=2000\nsignage.backend.report=" + url + "\nsignage.backend.monitor=" + url + "\n");
        context = JavaAppContext.initFromApp(new AppInvokeParams(Map.of("instanceId", "reporttest")));
        context.initScreenServices();
    }

    @AfterClass
    public static void stopContext() throws Exception {
        context.shutdownAllServices();
        collector.stop(0);
        BackendTestServer.removeLocalConf();
        FileUtils.deleteQuietly(home.toFile());
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // 40 s per wait covers the 20 s before the first media upload, with time to spare.
        long end = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", requests: " + requests);
            }
            Thread.sleep(100);
        }
    }

    static List<Integer> indexes(String pathPrefix) {
        // Positions of the matching requests in arrival order, used to compare the order of info
        // and status requests.
        return IntStream.range(0, requests.size()).filter(i -> requests.get(i).startsWith(pathPrefix)).boxed().collect(Collectors.toList());
    }

    @Test
    public void playsAndMonitorDataReachTheCollector() throws Exception {
        String rid = "rid=" + context.getPlayerInfo().getPlayerId();
        IReportManager reports = context.getReportManager();
        // Two plays of the same photo, of 6000 and 5000, merge into one entry with duration 11000
        // and count 2.
        reports.reportPlay("scr", "main", "main", "photo1.jpg", 6000, 1);
        reports.reportPlay("scr", "main", "main", "photo1.jpg", 5000, 1);
        // This form also names a media inside the creative; its entry is expected back with play
        // count 2.
        reports.reportPlay("scr", "main", "second", "demo.cnt", "clip.mp4", 640, 480, 5000, 2);
        // the queue writes to disk every 2 minutes; done here at once
        ReportQueueWorker queue = ((AppReportManager) reports).reportQueue;
        queue.flushToDisk();
        File playDir = new File(context.getStorageDirectory(), "reports/play");
        // A single .mpr file holds all three plays after the flush.
        assertEquals(1, FileUtils.listFiles(playDir, new String[] { "mpr" }, true).size());

        // the first media upload runs 20 s after the start
        await(() -> !indexes("/report/submit/media").isEmpty(), "the media report");
        int media = indexes("/report/submit/media").get(0);
        // Media reports go up gzipped, with the player id as rid.
        assertEquals("/report/submit/media?fmt=GZIP&" + rid, requests.get(media));
        Map<String, IMediaReportEntry> plays = new HashMap<>();
        // The body reads as a header entry, then media entries until readEntry returns null.
        try (ReportEntryReader reader = new ReportEntryReader(new ByteArrayInputStream(bodies.get(media)), new MediaReportEntryParser())) {
            IReportHeader header = (IReportHeader) reader.readEntry();
            assertEquals(context.getPlayerInfo().getPlayerId(), header.getReporterId());
            for (IReportEntry entry; (entry = reader.readEntry()) != null; ) {
                IMediaReportEntry play = ((IMediaReportEntry) entry).cloneEntry();
                play.unshareKey();
                // The photo has no media, so its key reads photo1.jpg/-.
                plays.put(play.getKey().getCreativeKey() + "/" + play.getKey().getMediaKey(), play);
            }
        }
        assertEquals(2, plays.size());
        IMediaReportEntry photo = plays.get("photo1.jpg/-");
        assertEquals(11000, photo.getPlayDuration());
        assertEquals(2, photo.getPlayCount());
        IMediaReportEntry video = plays.get("demo.cnt/clip.mp4");
        assertEquals("second", video.getKey().getPlaylistKey());
        assertEquals(2, video.getPlayCount());
        // After the upload, the report file is removed from the play folder.
        await(() -> FileUtils.listFiles(playDir, new String[] { "mpr" }, true).isEmpty(), "the uploaded report file to go");

        // info at once, the status 8 s later (409), then the info again
        await(() -> indexes("/monitor/submit/info").size() >= 2, "the info sent again");
        List<Integer> infos = indexes("/monitor/submit/info");
        List<Integer> statuses = indexes("/monitor/submit/status");
        // The 409 returned for the first status is what leads to the second info upload after it.
        assertTrue(infos.get(0) < statuses.get(0) && statuses.get(0) < infos.get(1));
        assertEquals("/monitor/submit/status?status=stopped&" + rid, requests.get(statuses.get(0)));
        assertEquals("/monitor/submit/info?fmt=GZIP&" + rid, requests.get(infos.get(1)));
        try (ReportEntryReader reader = new ReportEntryReader(new ByteArrayInputStream(bodies.get(infos.get(1))), new MonitorEntryParser())) {
            IMonitorPlayerInfo info = (IMonitorPlayerInfo) reader.readEntry();
            assertEquals(context.getPlayerInfo().getPlayerId(), info.getPlayerId());
            assertEquals(System.getProperty("os.name"), info.getOsName());
            assertTrue(info.getPlayerState(), info.getPlayerState().contains("downloadStatus"));
        }

        // what was sent is kept, so a restarted player does not send unchanged info again
        PlayerInfoManager restarted = new PlayerInfoManager();
        // A new manager reads the last uploaded info back from storage.
        restarted.init();
        assertTrue(restarted.hasUploadedPlayerInfo());
        // The current info must match the one last sent, so a restarted player finds nothing new
        // to upload.
        assertTrue(restarted.getPlayerInfo().nonUpdateEquals(restarted.lastInfo));
        assertEquals(context.getPlayerInfo().getPlayerId(), restarted.lastUpdate.getPlayerId());
    }
}
