/*
 * Stand-in for the Mimeza tracking service (an ad/attribution server, which cannot be had here):
 * a plain HTTP/1.1 server on 127.0.0.1 that answers what the SDK asks and records each request.
 * It also answers as an HTTP proxy (http.proxyHost/http.proxyPort), so the SDK's fixed ping
 * host reaches it. Point the SDK at it with TrackerConfig.installUrlBase = installUrlBase().
 *   ping (any host but 127.0.0.1)           -> 200
 *   GET  .../event.php?...&af_setting=1     -> 200, the JSON of settings
 *   POST .../install.php?...[&referrer]     -> 200, {af_publisher (decoded from the referrer's
 *                                              af_publisher, else "organic"), af_installDate, af_tid}
 *   POST .../event.php?...                  -> 200, {af_tid (session id), af_publisher and
 *                                              af_installDate as the request carried them}
 *   GET  /image.png (on any host)           -> a small PNG (a push notification's picture)
 */
package com.mimeza.standin;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class TrackerServer implements Closeable {

    /** One request as received: target is the request line's URI (absolute form through a proxy). */
    public static class Request {
        public final String method, host, target, body;

        Request(String method, String host, String target, String body) {
            this.method = method;
            this.host = host;
            this.target = target;
            this.body = body;
        }

        public String path() {
            String t = target.replaceFirst("^http://[^/]*", "");
            int q = t.indexOf('?');
            return q < 0 ? t : t.substring(0, q);
        }

        public String query(String key) {
            int q = target.indexOf('?');
            if (q < 0) return null;
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(key)) return pair.substring(eq + 1);
            }
            return null;
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }

        public String toString() {
            return method + " " + target + " " + body;
        }
    }

    /** The settings reply; empty until a run puts keys in. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ServerSocket server;

    public TrackerServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                // Connections are served one at a time on this single thread, and each is closed
                // after one reply, with no keep-alive.
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (Exception e) {
                    // a broken exchange ends only that connection
                }
            }
        }, "TrackerServer");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public String installUrlBase() {
        return "http://127.0.0.1:" + port() + "/global/install.php?af_cid=";
    }

    public List<Request> received(String path) {
        List<Request> found = new CopyOnWriteArrayList<>();
        for (Request r : received) if (r.path().endsWith(path)) found.add(r);
        return found;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String[] line = readLine(in).split(" ");
        String host = "";
        int length = 0;
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            String name = h.substring(0, h.indexOf(':')).trim().toLowerCase();
            String value = h.substring(h.indexOf(':') + 1).trim();
            if (name.equals("host")) host = value;
            // Only a Content-Length body is read: a chunked request body, which an HTTP/1.1 server
            // must accept, is not read, and the request is recorded with an empty body.
            if (name.equals("content-length")) length = Integer.parseInt(value);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        Request request = new Request(line[0], host, line[1], new String(body, StandardCharsets.UTF_8));
        received.add(request);

        String path = request.path();
        if (path.equals("/image.png")) {
            reply(socket, 200, "image/png", png());
        } else if (!host.startsWith("127.0.0.1")) {
            reply(socket, 200, "text/plain", "OK".getBytes());
        } else if (path.endsWith("/event.php") && "1".equals(request.query("af_setting"))) {
            reply(socket, 200, "application/json", new JSONObject(settings).toString().getBytes());
        } else if (path.endsWith("/install.php") && line[0].equals("POST")) {
            String publisher = request.query("af_publisher");
            JSONObject reply = new JSONObject()
                    .put("af_publisher", publisher == null ? "organic"
                            : new String(Base64.getMimeDecoder().decode(publisher), StandardCharsets.UTF_8))
                    .put("af_installDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .put("af_tid", "T" + ids.incrementAndGet());
            reply(socket, 200, "application/json", reply.toString().getBytes());
        } else if (path.endsWith("/event.php") && line[0].equals("POST")) {
            JSONObject sent = request.json();
            JSONObject reply = new JSONObject()
                    .put("af_tid", "S" + ids.incrementAndGet())
                    .put("af_publisher", sent.optString("af_publisher", null))
                    .put("af_installDate", sent.optString("af_installDate", null));
            reply(socket, 200, "application/json", reply.toString().getBytes());
        } else {
            reply(socket, 404, "text/plain", "Not Found".getBytes());
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') text.append((char) c);
        }
        return text.toString();
    }

    private static void reply(Socket socket, int status, String type, byte[] body) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
        out.write(body);
        out.flush();
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, Color.ORANGE.getRGB());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
