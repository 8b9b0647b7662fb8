package com.cyvolio.apad.kankan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the outside servers the app talks to (config.example, media-feed.example,
 * feedback-server.example, and update.example for the update server): one HTTP server on 127.0.0.1:80, which stubs/hosts maps those names
 * to. A GET answers with the file stubs/www/HOST/PATH (from an offset with "Range: bytes=N-").
 *
 * feedback-server.example takes the About screen's reports: a POST to /accordServer/ carries
 * "c=" and the Base64 of the report's parameters, which are decoded, printed and kept
 * (feedback()); with kankan.stub.feedback.error=true it answers 500 instead.
 *
 * Settings: kankan.stub.rate (bytes per second, default 256 KB/s) paces the files as a network
 * would; the system property kankan.stub.denied=true makes the channel configuration answer
 * request_denied (main_frame_android_denied.cxml), as it does outside the service's region.
 */
public class StubServer {
    public static final String DENIED = "kankan.stub.denied";
    /** Setting: how fast files go out, in bytes per second, as over a network (0: no limit). */
    public static final String RATE = "kankan.stub.rate";

    public static final String FEEDBACK_ERROR = "kankan.stub.feedback.error";

    private static final String LISTENING = "kankan.stub.server";
    private static HttpServer sServer;
    private static final List<String> sFeedback = new CopyOnWriteArrayList<String>();

    /** The decoded reports received so far, oldest first. */
    public static List<String> feedback() {
        return sFeedback;
    }

    /**
     * Starts the server; later calls do nothing while it listens. Robolectric loads this class once
     * per sandbox (one per graphics mode), so a call from another sandbox takes port 80 over with
     * its own server; the JVM-wide system properties tell which one listens.
     */
    public static synchronized void start() throws IOException {
        Object listening = System.getProperties().get(LISTENING);
        if (sServer != null && listening == sServer) {
            return;
        }
        if (listening instanceof HttpServer) {
            ((HttpServer) listening).stop(0);
        }
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
        sServer.createContext("/", StubServer::handle);
        sServer.start();
        System.getProperties().put(LISTENING, sServer);
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            System.getProperties().remove(LISTENING, sServer);
            sServer = null;
        }
    }

    static File root() {
        return new File(System.getProperty("user.dir"), "stubs/www");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        if ("feedback-server.example".equals(host) && "/accordServer/".equals(path)
                && "POST".equals(exchange.getRequestMethod())) {
            feedback(exchange);
            return;
        }
        if ("config.example".equals(host) && "/main_frame_android.cxml".equals(path)
                && Boolean.getBoolean(DENIED)) {
            path = "/main_frame_android_denied.cxml";
        }
        File file = new File(new File(root(), host), path);
        if (path.contains("..") || !file.isFile()) {
            reply(exchange, 404, "not found".getBytes("UTF-8"));
            return;
        }
        EngineHttpServer.sendFile(exchange, file, Integer.getInteger(RATE, 256 * 1024));
    }

    private static void feedback(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (Boolean.getBoolean(FEEDBACK_ERROR) || !body.startsWith("c=")) {
            reply(exchange, 500, "error".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String report = new String(Base64.getMimeDecoder().decode(body.substring(2)), StandardCharsets.UTF_8);
        sFeedback.add(report);
        System.out.println("feedback-server.example received: " + report);
        reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
