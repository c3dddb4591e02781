/*
 * Runs ReportCollectorClient against an HttpServer on the loopback address that records each
 * request line and body and answers with queued statuses. A fresh server, temporary directory and
 * queue are made for each test. The client's request size limit reads the sizeLimit field, so a
 * test can lower it. Report files are written with ReportEntryFactory and the request bodies are
 * read back with ReportEntryReader, so the tests compare the screen keys that reached the server
 * with the keys that were written.
 */
package com.evbetia.collector.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.collector.data.MediaReportEntryParser;
import com.evbetia.collector.data.ReportEntryReader;
import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client against a collector on 127.0.0.1: the status answers it turns into an info request,
 * how media report files are cut into requests by the size limit, and which files a failed or
 * skipped upload leaves.
 */
public class ReportCollectorClientServerTest {

    HttpServer server;
    /** "METHOD path?query" of each request, and the body of each */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    /** statuses for the next requests; 200 once empty */
    final Queue<Integer> answers = new ConcurrentLinkedQueue<>();
    File dir;
    /**
     * Defaults to the client's own limit; JUnit makes a new instance for each test, so the
     * chunking test's lower value does not carry over.
     */
    int sizeLimit = ReportCollectorClient.UPLOAD_SIZE_LIMIT;
    /**
     * The size limit is read on each call, so a change made in a test body takes effect; the space
     * in "rep 1" checks the URL encoding of rid.
     */
    final ReportCollectorClient client = new ReportCollectorClient("rep 1") {
        @Override
        protected int getRequestSizeLimit() {
            return sizeLimit;
        }
    };

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            // The body is read completely before the answer is sent, so the client finishes
            // writing before it sees the status.
            bodies.add(ex.getRequestBody().readAllBytes());
            Integer status = answers.poll();
            // -1 means no response body; once the queue is empty, every request gets 200.
            ex.sendResponseHeaders(status != null ? status : 200, -1);
            ex.close();
        });
        server.start();
        dir = Files.createTempDirectory("collector-client").toFile();
    }

    @After
    public void stop() throws IOException {
        server.stop(0);
        FileUtils.deleteDirectory(dir);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void statusConflictAsksForInfoOtherFailuresAreThrown() throws IOException {
        // The three statuses answer the three calls in order: 409 gives the info request string,
        // 200 gives null, and 500 gives ServerStatusException.
        answers.addAll(Arrays.asList(409, 200, 500));
        assertEquals("monitor.info.request", client.updateMonitorStatus(url(), "started"));
        // A trailing slash on the base URL still yields a single slash in the path, as the
        // recorded requests show.
        assertEquals(null, client.updateMonitorStatus(url() + "/", "hang"));
        assertThrows(ReportCollectorClient.ServerStatusException.class, () -> client.updateMonitorStatus(url(), "stopped"));
        assertEquals(Arrays.asList("PUT /monitor/submit/status?status=started&rid=rep+1",
                "PUT /monitor/submit/status?status=hang&rid=rep+1", "PUT /monitor/submit/status?status=stopped&rid=rep+1"), requests);
    }

    @Test
    public void filesGoInChunksByTheSizeLimitAndAnOversizedFileIsSplit() throws Exception {
        // 4096 bytes is small enough that the files need several requests, and the 150-row file
        // exceeds it on disk, as the next assertion checks.
        sizeLimit = 4096;
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Small file i holds screens s(i*100) to s(i*100+39), so small2 holds s200 to s239.
            files.add(reportFile("small" + i, i * 100, 40));
        }
        File big = reportFile("big", 1000, 150);
        assertTrue(big.length() > sizeLimit);
        files.add(big);

        client.uploadMediaReportData(url(), files.iterator());

        assertTrue("several requests: " + requests.size(), requests.size() > 1);
        List<String> screens = new ArrayList<>();
        for (int r = 0; r < requests.size(); r++) {
            assertEquals("PUT /report/submit/media?fmt=GZIP&rid=rep+1", requests.get(r));
            screens.addAll(screens(bodies.get(r)));
        }
        // Both lists are sorted, so the order in which rows were sent does not matter, only that
        // each row arrives exactly once.
        screens.sort(null);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 1150; i++) {
            // && binds tighter than ||, so this keeps i below 500 with i % 100 under 40 (the small
            // files) or i from 1000 up (the big file): 200 + 150 = 350 keys, with s140 left out
            // and s239 kept.
            if (i < 500 && i % 100 < 40 || i >= 1000) {
                expected.add("s" + i);
            }
        }
        expected.sort(null);
        assertEquals(expected, screens);
        // An empty directory shows that both the sent files and every part split from the big file
        // were deleted.
        assertEquals("uploaded files and split parts are deleted", 0, dir.listFiles().length);
    }

    @Test
    public void aFailedSendKeepsTheFilesAndOldFilesAreDroppedUnsent() throws Exception {
        File recent = reportFile("recent", 0, 3);
        answers.add(500);
        try {
            client.uploadMediaReportData(url(), Arrays.asList(recent).iterator());
            fail("a failed upload throws");
        } catch (IOException expected) {
        }
        // The 500 answer made the upload throw, and the unsent file is kept.
        assertTrue(recent.exists());

        File old = reportFile("old", 100, 3);
        // Backdated by 31 days; 31 × 24 × 60 × 60 × 1000 is 2,678,400,000, beyond int range, so
        // the 31L literal keeps the product in long arithmetic.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));
        // Cleared so that the following assertions count only the second upload.
        requests.clear();
        bodies.clear();
        client.uploadMediaReportData(url(), Arrays.asList(old, recent).iterator());
        // A single request carries only recent's s0 to s2; old's rows s100 to s102 are never sent,
        // yet old is deleted along with the sent file.
        assertEquals(1, requests.size());
        assertEquals(Arrays.asList("s0", "s1", "s2"), screens(bodies.get(0)));
        assertFalse(old.exists());
        assertFalse(recent.exists());
    }

    /** The screen keys of the rows of one gzipped request body, after its header. */
    static List<String> screens(byte[] body) throws IOException {
        List<String> screens = new ArrayList<>();
        try (ReportEntryReader reader = new ReportEntryReader(new ByteArrayInputStream(body), new MediaReportEntryParser())) {
            // The first entry is the header, holding the reporter id as given, space included.
            assertEquals("rep 1", ((IReportHeader) reader.readEntry()).getReporterId());
            // readEntry returns null at the end of the body, which ends the loop.
            for (IReportEntry entry; (entry = reader.readEntry()) != null; ) {
                screens.add(((IMediaReportEntry) entry).getKey().getScreenKey());
            }
        }
        return screens;
    }

    /** A .mpr file of rows for screens "s" + first ... with distinct keys, hard to compress. */
    File reportFile(String name, int first, int rows) throws IOException {
        File file = new File(dir, name + ".mpr");
        try (PrintWriter w = new PrintWriter(file)) {
            for (int i = first; i < first + rows; i++) {
                // The hex of a random double's bits and the nanoTime remainder make every row
                // differ, so gzip can shrink the data only a little.
                ReportEntryFactory.getDefault().createMediaEntry("s" + i, "main", "pl" + i, Long.toHexString(Double.doubleToLongBits(Math.random())),
                        "m" + i, i, i, System.nanoTime() % 100000, i).writeReportEntry(w);
            }
        }
        return file;
    }
}
