/*
 * Stand-in for the game's purchase-tracking server (track, restore, getAID), which is not rebuilt.
 * It listens on loopback and speaks DDStore's protocol through the project's own Rc4HexCodec:
 * requests carry s= and the hex of 8 salt letters and key=value& pairs; answers are the hex of
 * 8 salt letters and the body. It keeps what it is told in memory.
 */
package purchasetrack;

import com.elritia.rugbykicks.Rc4HexCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PurchaseTrackServer {
    private final HttpServer server;
    private final Map<String, List<String>> purchasesByDevice = new HashMap<String, List<String>>();
    private int issuedIds = 0;

    public PurchaseTrackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/purchasetrack/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = decode(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
        String path = exchange.getRequestURI().getPath();
        String did = params.get("did");
        String body = "";
        if (path.endsWith("/track.php") && did != null) {
            purchasesByDevice.computeIfAbsent(did, k -> new ArrayList<String>()).add(params.get("tid") + "," + params.get("pid") + ",1\n");
        } else if (path.endsWith("/restore.php") && did != null) {
            body = String.join("", purchasesByDevice.getOrDefault(did, new ArrayList<String>()));
        } else if (path.endsWith("/getAID.php")) {
            body = "AID" + (++issuedIds);
        }
        StringBuffer answer = new StringBuffer("SALTSALT" + body);
        new Rc4HexCodec().encryptToHex(answer);
        byte[] bytes = answer.toString().getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // s=<hex>: the cipher is its own inverse, so running it again gives the salted pairs back
    private static Map<String, String> decode(String request) {
        Map<String, String> params = new HashMap<String, String>();
        if (!request.startsWith("s=")) {
            return params;
        }
        StringBuffer plain = new StringBuffer(Rc4HexCodec.hexDecode(request.substring(2)));
        new Rc4HexCodec().encryptToHex(plain);
        String pairs = Rc4HexCodec.hexDecode(plain.toString());
        for (String pair : pairs.substring(Math.min(8, pairs.length())).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return params;
    }
}
