package com.cyvolio.apad.kankan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the engine's local HTTP server (the maker's native httpsvr) on 127.0.0.1:26002:
 * "/NAME" serves a file of the resource folder the engine was given (the player page is
 * "/index.html"), "/localfile?fullpath=PATH" serves a local file, as the player's source, and
 * "/vod/ID" the video a VOD task fetched.
 */
public class EngineHttpServer {
    public static final int PORT = 26002;

    private final HttpServer mServer;
    private final File mResourceDir;
    private final Map<String, File> mServed = new ConcurrentHashMap<String, File>();

    public EngineHttpServer(File resourceDir) throws IOException {
        mResourceDir = resourceDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Serves file at path from now on; null stops serving it. */
    public void serve(String path, File file) {
        if (file == null) {
            mServed.remove(path);
        } else {
            mServed.put(path, file);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        File file;
        if ("/localfile".equals(path) && query != null && query.startsWith("fullpath=")) {
            file = new File(URLDecoder.decode(query.substring("fullpath=".length()), "UTF-8"));
        } else if (mServed.containsKey(path)) {
            file = mServed.get(path);
        } else {
            file = path.contains("..") ? null : new File(mResourceDir, path);
        }
        if (file == null || !file.isFile()) {
            StubServer.reply(exchange, 404, new byte[0]);
            return;
        }
        sendFile(exchange, file, 0);
    }

    /**
     * Streams the file whole, or the part a "Range: bytes=N-" header asks for, at most
     * bytesPerSecond fast (0: no limit).
     */
    static void sendFile(HttpExchange exchange, File file, int bytesPerSecond) throws IOException {
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            start = Math.min(length, Long.parseLong(range.substring(6, range.indexOf('-'))));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, length - start == 0 ? -1 : length - start);
        InputStream in = new FileInputStream(file);
        OutputStream out = exchange.getResponseBody();
        try {
            in.skip(start);
            byte[] buffer = new byte[8192];
            int count;
            long begin = System.currentTimeMillis();
            long sent = 0;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                sent += count;
                long due = bytesPerSecond > 0 ? begin + sent * 1000 / bytesPerSecond : 0;
                if (due > System.currentTimeMillis()) {
                    try {
                        Thread.sleep(due - System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
