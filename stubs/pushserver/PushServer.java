/*
 * Stand-in for the office's push server, which is not part of this app. It serves
 * GET /api/push/native/stream?id=<deviceId> as Server-Sent Events on 127.0.0.1 for the device ids
 * it was started with (404 for any other id), and forwards each event handed to it to that
 * device's open streams as "data: <json>".
 * By hand: java stubs/pushserver/PushServer.java <port> <deviceId>... then type "<deviceId> <json>".
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class PushServer {
    private final HttpServer http;
    private final Map<String, List<OutputStream>> streams = new ConcurrentHashMap<>();

    public PushServer(int port, Collection<String> deviceIds) throws IOException {
        for (String id : deviceIds) streams.put(id, new CopyOnWriteArrayList<>());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/push/native/stream", this::stream);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void stream(HttpExchange ex) throws IOException {
        String id = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String p : query == null ? new String[0] : query.split("&"))
            if (p.startsWith("id=")) id = URLDecoder.decode(p.substring(3), StandardCharsets.UTF_8);
        List<OutputStream> open = id == null ? null : streams.get(id);
        if (open == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        ex.getResponseBody().flush();
        open.add(ex.getResponseBody()); // stays open; events are written by send
    }

    /** Forwards one event to the device's open streams; returns how many took it. */
    public int send(String deviceId, String json) {
        List<OutputStream> open = streams.get(deviceId);
        if (open == null) return 0;
        int sent = 0;
        for (OutputStream out : open) {
            try {
                out.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                sent++;
            } catch (IOException e) {
                open.remove(out);
            }
        }
        return sent;
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("push server on http://127.0.0.1:" + server.port() + "; type: <deviceId> <json>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split(" ", 2);
            if (parts.length == 2) System.out.println("sent to " + server.send(parts[0], parts[1]) + " stream(s)");
        }
        server.stop();
    }
}
