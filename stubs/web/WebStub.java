/*
 * Stand-in for the outside web services that the player's widgets and feeds call, for local runs
 * only. It replaces:
 *   weather.yahooapis.com   GET /forecastrss?w={locationId}          Yahoo weather RSS (XML)
 *   graph.facebook.com      GET /fql?q={FQL on photo by album ids}   Graph FQL answer (JSON)
 *   api.instagram.com       GET /v1/tags/{tag}/media/recent          Instagram media (JSON)
 *                           GET /v1/users/{userId}/media/recent
 *   api.twitter.com         any request: 401, as without valid credentials
 *   www.youtube.com         GET /embed/{videoId}                      embed page (HTML)
 *   www.ustream.tv          GET /embed/{channelId}                    embed page (HTML)
 *   any host name           GET /rss/{file}, /pages/{file}, /media/{file}  feeds, pages, images
 * The host names are pointed at this machine by the hosts file beside this file (JVM option
 * -Djdk.net.hosts.file), not by a change to the player. Answers come from files under data/:
 *   weather/{locationId}.xml, facebook/{albumId}.json, instagram/tag-{tag}.json,
 *   instagram/user-{userId}.json, youtube/{videoId}.html, ustream/{channelId}.html,
 *   rss/{file}, pages/{file}, media/{file}
 * An id with no file answers as the real service does: an error feed for weather, an error
 * object for Graph and Instagram, 404 for the rest.
 *
 * HTTP on the first port, HTTPS on the second. At the first start the certificate is made with
 * the JDK's keytool into keys/: server.p12 (key), server.cer (PEM, for curl --cacert) and
 * trust.p12 (for the player's -Djavax.net.ssl.trustStore), password changeit. Delete keys/ to
 * make new ones.
 *
 * Start (Java 17, as root for ports 80/443): java stubs/web/WebStub.java [80 443 stubs/web]
 */

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStub {

    static final String HOSTS = "dns:localhost,dns:weather.yahooapis.com,dns:graph.facebook.com,dns:api.instagram.com,"
            + "dns:api.twitter.com,dns:www.youtube.com,dns:www.ustream.tv,ip:127.0.0.1";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final String JSON = "application/json", HTML = "text/html; charset=utf-8", XML = "text/xml; charset=UTF-8";

    record Answer(int code, String type, byte[] body) {
        Answer(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    static Path data;

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path home = Paths.get(args.length > 2 ? args[2] : "stubs/web");
        data = home.resolve("data");
        ExecutorService pool = Executors.newFixedThreadPool(16);
        serve(new ServerSocket(httpPort), pool);
        serve(sslContext(home.resolve("keys")).getServerSocketFactory().createServerSocket(httpsPort), pool);
        System.out.println("web stand-in: http on " + httpPort + ", https on " + httpsPort + ", data " + data);
    }

    /** Makes the key pair and the trust store with keytool when they are missing, then loads the key. */
    static SSLContext sslContext(Path keys) throws Exception {
        Path server = keys.resolve("server.p12"), trust = keys.resolve("trust.p12"), cert = keys.resolve("server.cer");
        if (!Files.exists(server) || !Files.exists(trust)) {
            Files.createDirectories(keys);
            for (Path p : List.of(server, trust, cert))
                Files.deleteIfExists(p);
            keytool("-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=web stand-in", "-ext", "SAN=" + HOSTS, "-keystore", server.toString(),
                    "-storetype", "PKCS12", "-storepass", "changeit");
            keytool("-exportcert", "-rfc", "-alias", "web", "-keystore", server.toString(), "-storepass", "changeit",
                    "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "web", "-file", cert.toString(), "-keystore",
                    trust.toString(), "-storetype", "PKCS12", "-storepass", "changeit");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server.toFile())) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0)
            throw new IOException("keytool failed: " + cmd);
    }

    static void serve(ServerSocket server, ExecutorService pool) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    pool.execute(() -> exchange(socket));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** One GET (or HEAD) per connection, answered with Connection: close. */
    static void exchange(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = line(in).split(" ");
            String host = "";
            for (String header = line(in); !header.isEmpty(); header = line(in))
                if (header.toLowerCase().startsWith("host:"))
                    host = header.substring(5).trim().replaceAll(":\\d+$", "").toLowerCase();
            if (request.length < 3)
                return;
            String target = request[1], query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
            // "//fql" and "/fql" are the same path here
            String path = decode(target.replaceAll("\\?.*", "")).replaceAll("/+", "/");
            Answer answer;
            try {
                answer = answer(host, path, query);
            } catch (Exception e) {
                e.printStackTrace();
                answer = new Answer(500, "text/plain", "stand-in error: " + e + "\n");
            }
            System.out.println(answer.code + " " + host + " " + target);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + answer.code + (answer.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + answer.type
                    + "\r\nContent-Length: " + answer.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!request[0].equals("HEAD"))
                out.write(answer.body);
            out.flush();
        } catch (IOException e) {
            System.out.println("connection error: " + e);
        }
    }

    static Answer answer(String host, String path, String query) throws IOException {
        Matcher m;
        Answer file;
        if (host.equals("weather.yahooapis.com") && path.equals("/forecastrss")) {
            String id = String.valueOf(param(query, "w"));
            // what the Yahoo service answered for an unknown location: a feed whose title names the error
            return (file = file("weather", id + ".xml")) != null ? file : new Answer(200, XML,
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Yahoo! Weather - Error</title>"
                    + "<description>Yahoo! Weather Error</description><item><title>City not found</title><description>"
                    + "Invalid Input /forecastrss?w=" + id.replaceAll("[^\\w-]", "") + "</description></item></channel></rss>\n");
        } else if (host.equals("graph.facebook.com") && path.equals("/fql")) {
            return facebook(String.valueOf(param(query, "q")));
        } else if (host.equals("api.instagram.com") && (m = Pattern.compile("/v1/(tags|users)/([^/]+)/media/recent").matcher(path)).matches()) {
            boolean tag = m.group(1).equals("tags");
            return (file = file("instagram", (tag ? "tag-" : "user-") + m.group(2) + ".json")) != null ? file
                    : new Answer(400, JSON, "{\"meta\":{\"error_type\":\"APINotFoundError\",\"code\":400,\"error_message\":\""
                            + (tag ? "tag" : "this user") + " does not exist\"}}");
        } else if (host.equals("api.twitter.com")) {
            return new Answer(401, JSON, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
        } else if ((host.equals("www.youtube.com") || host.equals("www.ustream.tv")) && path.startsWith("/embed/")) {
            file = file(host.equals("www.youtube.com") ? "youtube" : "ustream", path.substring(7) + ".html");
            return file != null ? file : new Answer(404, HTML, "<html><body style=\"background:#000;color:#fff\"><p>Video unavailable</p></body></html>");
        } else if ((m = Pattern.compile("/(rss|pages|media)/([^/]+)").matcher(path)).matches() && (file = file(m.group(1), m.group(2))) != null) {
            return file;
        }
        return new Answer(404, "text/plain", "not found\n");
    }

    /**
     * Answers "SELECT ... FROM photo WHERE album_object_id in ('a','b') order by ... LIMIT n" with the
     * photos of the albums that have a file, newest first or most commented first. Each photo object
     * stands on a line of its own in the file.
     */
    static Answer facebook(String fql) throws IOException {
        Matcher in = Pattern.compile("album_object_id in \\(([^)]*)\\)").matcher(fql);
        Matcher limit = Pattern.compile("LIMIT (\\d+)").matcher(fql);
        List<String> photos = new ArrayList<>();
        boolean found = false;
        for (Matcher id = Pattern.compile("'([^']*)'").matcher(in.find() ? in.group(1) : ""); id.find(); ) {
            Path file = path("facebook", id.group(1) + ".json");
            if (file != null && Files.isRegularFile(file)) {
                found = true;
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
                    if (line.trim().startsWith("{"))
                        photos.add(line.trim().replaceAll(",$", ""));
            }
        }
        if (!found)
            return new Answer(400, JSON, "{\"error\":{\"message\":\"Unsupported get request: no such album\","
                    + "\"type\":\"GraphMethodException\",\"code\":100}}");
        String sortKey = fql.contains("comment_count desc") ? "comment_count" : "created";
        photos.sort(Comparator.comparingLong((String p) -> number(p, sortKey)).reversed());
        int max = limit.find() ? Integer.parseInt(limit.group(1)) : photos.size();
        return new Answer(200, JSON, "{\"data\":[\n" + String.join(",\n", photos.subList(0, Math.min(max, photos.size()))) + "\n]}\n");
    }

    static long number(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"?(\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    static String param(String query, String name) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    static String decode(String path) {
        return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    /** A file under data/dir, or null for names that would leave that folder. */
    static Path path(String dir, String name) {
        return name.matches("[\\w.@+-]+") && !name.startsWith(".") ? data.resolve(dir).resolve(name) : null;
    }

    static Answer file(String dir, String name) throws IOException {
        Path file = path(dir, name);
        if (file == null || !Files.isRegularFile(file))
            return null;
        String type = name.endsWith(".xml") ? XML : name.endsWith(".json") ? JSON : name.endsWith(".html") ? HTML
                : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return new Answer(200, type, Files.readAllBytes(file));
    }
}
