/*
 * Drives WebClient against a local HttpServer whose single handler picks its answer by path: a
 * body cut off after ten bytes, a reply delayed past a shortened read timeout, and a 404 without a
 * body for every other path. The downloads are checked synchronously through getFileContent. The
 * POST through requestJson answers through a callback, which TestSupport.waitFor waits for by
 * pumping the main looper.
 */
package net.melronex.carrentalchecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.net.WebClient;

/** The web client's failures against a server that breaks off, stalls, or answers an error without a body. */
@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

    @Test
    public void failedDownloadsLeaveNoCacheAndAnErrorWithoutBodyReachesTheCallback() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/cut.png")) {
                // Length 0 makes the body chunked, so when the handler throws after ten bytes the
                // stream ends without its final chunk.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[10]);
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            }
            if (path.equals("/slow.png")) {
                try {
                    // Two seconds is four times the 500 ms read timeout set below, so the client
                    // gives up first.
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
                exchange.sendResponseHeaders(200, 1);
                exchange.getResponseBody().write(1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        // With a pool, the POST can be answered while the stalled handler is still sleeping.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        WebClient client = WebClient.getInstance();

        assertNull(client.getFileContent(context, base + "/cut.png", null));
        assertNull("a broken download is not served from the cache", client.getFileContent(context, base + "/cut.png", null));
        // readTimeout is static and shared by every WebClient use, so it is restored in finally
        // even when the assertion fails.
        int readTimeout = WebClient.readTimeout;
        WebClient.readTimeout = 500;
        try {
            assertNull("a stalled download times out", client.getFileContent(context, base + "/slow.png", null));
        } finally {
            WebClient.readTimeout = readTimeout;
        }
        AtomicReference<String> error = new AtomicReference<>();
        client.requestJson(context, WebClient.HttpMethod.POST, base + "/gateway.php", new HashMap<>(), (e, json) -> error.set(e));
        TestSupport.waitFor(() -> error.get() != null);
        assertEquals(context.getString(net.melronex.appcore.R.string.requestFailed), error.get());
        server.stop(0);
    }
}
