/*
 * Serves a player test on a free loopback port, with one handler for every path. A request's body
 * comes from put if one was set, otherwise from a file under DATA mapped from the path. Its status
 * comes from a queue set by failNext, otherwise 404 without a body, 304 when If-Modified-Since is
 * not older than the body, and 200 otherwise. Each answer is logged as "path status" for statuses.
 * configurePlayer must run before the program's context is created, and stopContext undoes
 * startContext in reverse.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.conf.AppInvokeParams;
import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.app.conf.JavaAppContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Test side: a backend on 127.0.0.1 with the stand-in's paths (stubs/backend), serving its data
 * folder plus bodies set by the test, with Last-Modified / If-Modified-Since (304) and statuses
 * queued per path; and the settings that point the player at it.
 */
public class BackendTestServer {

    /**
     * Resolved against the working directory of the test run.
     */
    static final Path DATA = Paths.get("../stubs/backend/data");
    /**
     * The screen key follows this prefix: .../playlistItems/demo is read from screen/demo.json.
     */
    public static final String SCREEN = "/PlayerBackend/screen/playlistItems/";
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    final HttpServer server;
    /**
     * Concurrent maps, because put and failNext run on the test thread while handle runs on server
     * threads.
     */
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    final Map<String, Long> modified = new ConcurrentHashMap<>();
    final Map<String, Deque<Integer>> failures = new ConcurrentHashMap<>();
    /** "path status" of every request, in order */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Starts one hour back and is truncated to whole seconds, so the second-precision HTTP date
     * the player sends back compares exactly with it.
     */
    long nextModified = (System.currentTimeMillis() / 1000 - 3600) * 1000;

    public BackendTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves body at path from now on, Last-Modified later than any before. */
    public synchronized void put(String path, String body) {
        // Each put moves 10 s later, so a new body is always newer than any If-Modified-Since the
        // player got from an earlier one.
        nextModified += 10_000;
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
        modified.put(path, nextModified);
    }

    /** The next requests of path answer these statuses. */
    public void failNext(String path, Integer... statuses) {
        // Replaces any queue left over, and each request takes one status. failNext(p, 503, 502)
        // makes p answer 503, then 502, then its normal status.
        failures.put(path, new ArrayDeque<>(List.of(statuses)));
    }

    /**
     * The trailing space keeps paths apart: with entries "/a 200" and "/a/b 404", statuses("/a")
     * gives [200].
     */
    public List<Integer> statuses(String path) {
        return log.stream().filter(entry -> entry.startsWith(path + " "))
                .map(entry -> Integer.valueOf(entry.substring(path.length() + 1))).collect(Collectors.toList());
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = bodies.get(path);
        long lastModified = modified.getOrDefault(path, 0L);
        // Maps the program's paths onto the data folder: .../creative/get/x to creative/x,
        // .../creative/getcontent/x to content/x, and /static/x to static/x.
        Path file = DATA.resolve(path.replaceFirst("^" + SCREEN + "(.*)", "screen/$1.json")
                .replaceFirst("^/PlayerBackend/creative/get/", "creative/")
                .replaceFirst("^/PlayerBackend/creative/getcontent/", "content/").replaceFirst("^/static/", "static/"));
        if (body == null && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            // The file time is truncated to whole seconds for the same exact comparison as put.
            lastModified = Files.getLastModifiedTime(file).toMillis() / 1000 * 1000;
        }
        Deque<Integer> queued = failures.get(path);
        // A queued status overrides the normal one even when no body exists. An empty queue yields
        // null.
        Integer status = queued != null ? queued.poll() : null;
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (status == null) {
            // For example, a body modified at T and a header equal to T answer 304, while a
            // missing body answers 404 whatever the header says.
            status = body == null ? 404
                    : since != null && ZonedDateTime.parse(since, HTTP_DATE).toInstant().toEpochMilli() >= lastModified ? 304 : 200;
        }
        log.add(path + " " + status);
        if (status != 200) {
            // A 304 carries no body. Other failures carry the text "error <status>", and only a
            // 200 gets Last-Modified.
            body = status == 304 ? null : ("error " + status).getBytes(StandardCharsets.UTF_8);
        } else {
            ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)));
        }
        // A length of -1 tells HttpServer that no body follows.
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /**
     * Points the player here the way a machine's settings do: conf/local.env.properties on the
     * class path (the test classes folder; removeLocalConf deletes it) and preferences in
     * home/SignageFX/instanceId/conf/player.properties, with user.home set to home.
     */
    public void configurePlayer(Path home, String instanceId, String preferences) throws Exception {
        // user.home is changed for the whole JVM, so the preferences written below are the ones
        // the context finds.
        System.setProperty("user.home", home.toString());
        // The backend app and the static media server both point here, the latter under /static/.
        Files.writeString(Files.createDirectories(localConf().getParent()).resolve("local.env.properties"),
                "signage.backend.app=" + url() + "\nstatic.media.server=" + url() + "static/\n");
        Path prefs = Files.createDirectories(home.resolve("SignageFX").resolve(instanceId).resolve("conf"));
        Files.writeString(prefs.resolve("player.properties"), preferences);
    }

    public static void removeLocalConf() throws Exception {
        Files.deleteIfExists(localConf());
    }

    public static Path localConf() throws Exception {
        // The code source of this class is the test classes folder, which is on the class path.
        Path testClasses = Paths.get(BackendTestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return testClasses.resolve("conf/local.env.properties");
    }

    /** Starts the program's own context for the instance, pointed at this server, with its screen services. */
    public IJavaAppContext startContext(Path home, String instanceId, String preferences) throws Exception {
        configurePlayer(home, instanceId, preferences);
        javafx.application.Platform.startup(() -> { });
        IJavaAppContext context = JavaAppContext.initFromApp(new AppInvokeParams(Map.of("instanceId", instanceId)));
        context.initScreenServices();
        return context;
    }

    public void stopContext(IJavaAppContext context, Path home) throws Exception {
        // Services shut down first, then the server, the local configuration, the FX platform and
        // the home folder.
        context.shutdownAllServices();
        stop();
        removeLocalConf();
        javafx.application.Platform.exit();
        FileUtils.deleteQuietly(home.toFile());
    }

    /**
     * Fixed 20 s timeout with a check every 50 ms, for conditions that cannot throw.
     */
    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
