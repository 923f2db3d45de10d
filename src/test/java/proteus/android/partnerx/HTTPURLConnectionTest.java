/*
 * Tests HTTPURLConnection.ServerData against a JDK HttpServer on a free loopback port, started
 * before each test and stopped after it. The handler records the request method and body in
 * `received`. It answers 200 with a two-line body for /sync and 500 with "error" for any other
 * path. The tests check that the last response line is returned, that form values are URL-encoded,
 * and what comes back for a failed status and for a URL without a scheme.
 */
package proteus.android.partnerx;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPURLConnectionTest {

    private HttpServer server;
    private String base;
    /**
     * The handler runs on the server's own thread, so volatile makes its write visible to the test
     * thread once ServerData has returned.
     */
    private volatile String received;

    @Before
    public void serve() throws Exception {
        // Port 0 makes the system pick a free port, so tests never clash over a fixed one; backlog
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // Stored as "METHOD body", for example "POST user=ann", so a single assertion
                // checks both the verb and the encoded form.
                received = exchange.getRequestMethod() + " " + new String(in.readAllBytes());
            }
            // Only the exact path /sync succeeds; the test for "/broken" relies on the 500 branch.
            boolean ok = exchange.getRequestURI().getPath().equals("/sync");
            byte[] body = (ok ? "header\nsaved" : "error").getBytes();
            // The body length is passed up front, so the response carries a Content-Length.
            exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built from the port actually bound, because port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once, so the next test can start a fresh one.
        server.stop(0);
    }

    @Test
    public void postsFormFieldsAndReturnsLastLine() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user", "ann");
        // The server sends "header\nsaved", and only its last line, "saved", is expected back.
        assertEquals("saved", new HTTPURLConnection().ServerData(base + "/sync", params));
        assertEquals("POST user=ann", received);
    }

    @Test
    public void formValuesAreUrlEncoded() {
        HashMap<String, String> params = new HashMap<>();
        params.put("note", "a&b=c + \u00e9");
        new HTTPURLConnection().ServerData(base + "/sync", params);
        // URLEncoder-style form encoding: & becomes %26, = becomes %3D, spaces become +, a literal
        // + becomes %2B, and é becomes its UTF-8 bytes %C3%A9.
        assertEquals("POST note=a%26b%3Dc+%2B+%C3%A9", received);
    }

    @Test
    public void failedStatusAndMalformedUrl() {
        HTTPURLConnection connection = new HTTPURLConnection();
        assertEquals("failed", connection.ServerData(base + "/broken", new HashMap<>()));
        // A non-200 status yields "failed", and a string with no scheme yields "Invalid URL: "
        // plus the input, instead of an exception.
        assertEquals("Invalid URL: no-scheme/x", connection.ServerData("no-scheme/x", new HashMap<>()));
    }
}
