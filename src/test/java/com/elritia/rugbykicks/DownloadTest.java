/*
 * Serves a fixed 300000-byte pack from a loopback server in two writes, the first 140000 bytes and
 * then the rest. It checks that javaDownloadFile stores the whole pack as the private file on
 * mounted external storage and reports completion to the engine. The /slow path holds back its
 * rest until the latch is released, so a cancel lands mid-download and must delete the part file.
 */
package com.elritia.rugbykicks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

// The pack download into packres.bin on mounted external storage, from a loopback server
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final byte[] pack = new byte[300000];
    /**
     * Counted down only in stop; the /slow handler waits on it for up to ten seconds.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private DemoRenderer renderer;
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        renderer = Host.renderer(Host.start().get());
        // A fixed seed gives the same pack bytes on each run.
        new Random(1).nextBytes(pack);
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, pack.length);
            OutputStream out = exchange.getResponseBody();
            out.write(pack, 0, 140000);
            out.flush();
            try {
                // The slow pack holds back its rest until the test has cancelled
                if (exchange.getRequestURI().getPath().equals("/slow")) {
                    rest.await(10, TimeUnit.SECONDS);
                }
                // A write that fails once the client has gone is ignored, and the exchange is
                // still closed.
                out.write(pack, 140000, pack.length - 140000);
            } catch (Exception e) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        rest.countDown();
        server.stop(0);
    }

    private File packFile() {
        return new File(new String(renderer.getExternalStoragePrivateFileFilename()));
    }

    @Test
    public void downloadsThePackToExternalStorage() throws Exception {
        assertEquals(1, renderer.doesExternalStoragePrivateFileExist());
        // Tag 3 and id 1 come back in the completion; its trailing space is the empty result text
        // that Host records.
        assertTrue(renderer.javaDownloadFile(3, 1, base + "/pack"));
        Host.await("didComplete 3 1 ");
        assertEquals(pack.length, renderer.getExternalStoragePrivateFileSize());
        assertArrayEquals(pack, Files.readAllBytes(packFile().toPath()));
        assertTrue(renderer.closeHTTPConnection());
        assertEquals(3, renderer.doesExternalStoragePrivateFileExist());
        // Closing freed the download's slot: eight requests find one each
        server.stop(0);
        for (int i = 0; i < 8; i++) {
            assertTrue(renderer.javaHTTPConnection(4, i, base + "/pack", null));
            Host.await("didError 4 " + i);
        }
    }

    @Test
    public void cancelDeletesThePartDownload() throws Exception {
        assertEquals(1, renderer.doesExternalStoragePrivateFileExist());
        renderer.javaDownloadFile(3, 2, base + "/slow");
        // Polls for up to ten seconds until the file has 131072 bytes, fewer than the 140000 sent
        // before the hold, so the download is mid-way when it is cancelled.
        for (int i = 0; i < 1000 && packFile().length() < 131072; i++) {
            Thread.sleep(10);
        }
        assertTrue(packFile().length() >= 131072);
        renderer.cancelDownload();
        assertFalse(packFile().exists());
    }
}
