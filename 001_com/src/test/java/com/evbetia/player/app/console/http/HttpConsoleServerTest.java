package com.evbetia.player.app.console.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evbetia.player.app.conf.AppInvokeParams;
import com.evbetia.player.app.conf.IJavaAppContext;
import com.evbetia.player.app.conf.JavaAppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remote console as the program starts it: with manageConsoleEnable and manageConsolePort in
 * player.properties, the context's screen services open the console; /service/ answers JSON.
 */
public class HttpConsoleServerTest {

    static Path home;
    static IJavaAppContext context;
    static int port;

    @BeforeClass
    public static void startContext() throws Exception {
        // Port 0 lets the system pick a free port, which is released at once so the console can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        home = Files.createTempDirectory("console-test");
        System.setProperty("user.home", home.toString());
        Path prefs = Files.createDirectories(home.resolve("SignageFX/consoletest/conf"));
        // Written before the context starts so that the console settings are read at startup.
        Files.writeString(prefs.resolve("player.properties"), "manageConsoleEnable=true\nmanageConsolePort=" + port + "\n");
        // The instance id names the profile folder, matching the consoletest folder written above.
        context = JavaAppContext.initFromApp(new AppInvokeParams(Map.of("instanceId", "consoletest")));
        context.initScreenServices();
    }

    @AfterClass
    public static void stopContext() {
        context.shutdownAllServices();
        FileUtils.deleteQuietly(home.toFile());
    }

    static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    static String get(String path) throws IOException {
        HttpURLConnection connection = open(path);
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> service(String query) throws IOException {
        // Gson parses untyped JSON numbers as Double, hence the Double cast on time.
        return new Gson().fromJson(get("/service/" + query), Map.class);
    }

    @Test
    public void serviceMethodsAnswerJsonAndOtherPathsTheHelloPage() throws Exception {
        long before = System.currentTimeMillis();
        double time = (Double) service("?method=getTime").get("time");
        // The server time must fall between the moments just before and just after the call.
        assertTrue(time >= before && time <= System.currentTimeMillis());

        Map<String, Object> info = service("info?method=getPlayerInfo");
        assertEquals("ok", info.get("status"));
        assertEquals("Not Playing", info.get("playerStatus"));
        assertEquals("NA", info.get("screenKey"));

        assertTrue(get("/").contains("<h1>Hello server</h1>"));
        // %3C decodes to <, which the page must escape as &lt;.
        assertTrue(get("/other?username=a%3Cb").contains("Hello, a&lt;b!"));
    }

    @Test
    public void unknownOrMissingMethodAnswersAnError() throws Exception {
        Map<String, Object> unknown = service("?method=reboot");
        assertEquals("error", unknown.get("status"));
        assertEquals("command 'reboot'not found", unknown.get("detail"));
        assertEquals("error", service("").get("status"));
    }

    @Test
    public void consoleStopsAndStartsAgainWithTheSetting() throws Exception {
        // repeated screen service starts keep the one console
        context.initScreenServices();
        // The call returns whether the console runs afterwards, here false; the refused connection
        // below confirms that the port is closed.
        assertFalse(context.enableManageConsole(false, false));
        try {
            get("/");
            fail("console still answers");
        } catch (ConnectException expected) {
        }
        // a busy port leaves the console off, without failing the caller
        try (ServerSocket taken = new ServerSocket(port)) {
            // Another socket holds the port, so enabling returns false instead of throwing.
            assertFalse(context.enableManageConsole(true, false));
        }
        // Once the port is free again, the same call succeeds and the service answers.
        assertTrue(context.enableManageConsole(true, false));
        assertTrue(service("?method=getTime").containsKey("time"));
    }

    @Test
    public void aSetUserAndPasswordGuardTheServicePath() throws Exception {
        IPropertyStore prefs = context.getSharedStore().getEnvConf().getPreferences();
        prefs.putString("manageConsoleUser", "admin");
        prefs.putString("manageConsolePassword", "secret");
        try {
            // With a user and password stored, a request without credentials gets 401 and one with
            // the matching Basic header gets 200.
            assertTrue(context.enableManageConsole(true, true));
            assertEquals(401, open("/service/?method=getTime").getResponseCode());
            HttpURLConnection user = open("/service/?method=getTime");
            user.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
            assertEquals(200, user.getResponseCode());
        } finally {
            // Removes the credentials and enables the console again, so the other tests find it
            // open even when an assertion above fails.
            prefs.remove("manageConsoleUser");
            prefs.remove("manageConsolePassword");
            context.enableManageConsole(true, true);
        }
    }
}
