/*
 * Runs a loopback server that answers each request with "got " plus its body, with status 404 for
 * /missing and 200 otherwise. It checks what javaHTTPConnection reports to the engine: the body on
 * success, an error for a bad status or a refused connection, and an immediate error when all
 * eight request slots are taken.
 */
package com.elritia.rugbykicks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The engine's HTTP requests against a loopback server
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private DemoRenderer renderer;
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        renderer = Host.renderer(Host.start().get());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = ("got " + new String(body)).getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void handsTheBodyToTheEngine() throws Exception {
        assertTrue(renderer.javaHTTPConnection(1, 7, base + "/scores", "top=10".getBytes()));
        // Waits because the answer arrives on another thread.
        Host.await("didComplete 1 7 got top=10");
    }

    @Test
    public void refusedOrNotOkGivesAnError() throws Exception {
        renderer.javaHTTPConnection(1, 8, base + "/missing", null);
        // Stopping the server makes the next request fail to connect.
        server.stop(0);
        renderer.javaHTTPConnection(1, 9, base + "/scores", null);
        Host.await("didError 1 8");
        Host.await("didError 1 9");
    }

    @Test
    public void noFreeSlotGivesAnErrorAtOnce() throws Exception {
        for (int i = 0; i < 8; i++) {
            assertTrue(renderer.javaHTTPConnection(2, i, base + "/scores", null));
        }
        // A ninth request while eight are open is refused: the call returns false, and its error
        // is recorded before the call returns.
        assertFalse(renderer.javaHTTPConnection(2, 8, base + "/scores", null));
        assertTrue(Host.engine.contains("didError 2 8"));
        for (int i = 0; i < 8; i++) {
            // No body was sent, so each answer is just "got ".
            Host.await("didComplete 2 " + i + " got ");
        }
    }
}
