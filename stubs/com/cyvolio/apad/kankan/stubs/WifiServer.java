package com.cyvolio.apad.kankan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the maker's native Wi-Fi upload server (in libhttpsvr): an HTTP server on this
 * machine's address, port kankan.wifi.port (8088 by default). "/" is the upload page
 * (RES/upload.html, from the app's assets); a form POST to "/upload" streams each file into
 * DOWNLOAD/TDWifi/. Each step of a transfer reaches the screen the way the native server reaches
 * it: activity.sendMessage(callBack, userData) hops to the screen's thread, whose
 * sendWifiMessageHandler(callBack, userData) runs the queued call of wifi_file_add_new,
 * wifi_file_fresh_state, wifi_file_finish or wifi_file_error with an HTTP_NOTIFY_FILE.
 */
public class WifiServer {
    public static final String PORT = "kankan.wifi.port";

    /** The calls waiting for their hop to the screen's thread, by callBack number. */
    private static final Map<Integer, Runnable> sQueued = new ConcurrentHashMap<Integer, Runnable>();
    private static final AtomicInteger sNextCall = new AtomicInteger(1);
    private static final AtomicInteger sNextFile = new AtomicInteger(1);

    private final HttpServer mServer;
    private final Object mActivity;
    private final File mResourceDir;
    private final File mUploadDir;

    public WifiServer(Object activity, String resPath, String downloadPath) throws IOException {
        mActivity = activity;
        mResourceDir = new File(resPath);
        mUploadDir = new File(downloadPath, "TDWifi");
        mServer = HttpServer.create(new InetSocketAddress(Integer.getInteger(PORT, 8088)), 8);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The address to type into a browser on the same network. */
    public String address() {
        return "http://" + lanAddress() + ":" + mServer.getAddress().getPort() + "/";
    }

    /** This machine's address on its network, or loopback when it has none. */
    static String lanAddress() {
        String host = "127.0.0.1";
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && nic.isUp()) {
                        host = address.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
            // loopback only
        }
        return host;
    }

    /** Runs the call queued under callBack; the screen's sendWifiMessageHandler lands here. */
    public static void run(int callBack) {
        Runnable call = sQueued.remove(callBack);
        if (call != null) {
            call.run();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && "/upload".equals(path)) {
            upload(exchange);
            return;
        }
        File file = "/".equals(path) ? new File(mResourceDir, "upload.html") : new File(mResourceDir, path);
        if (path.contains("..") || !file.isFile()) {
            StubServer.reply(exchange, 404, new byte[0]);
            return;
        }
        EngineHttpServer.sendFile(exchange, file, 0);
    }

    /** Tells the screen, through its own thread, what happened to a file. */
    private void notify(final String method, final Object file, final Integer error) {
        final int callBack = sNextCall.getAndIncrement();
        sQueued.put(callBack, () -> {
            if (error == null) {
                ReflectionHelpers.callInstanceMethod(mActivity, method,
                        ReflectionHelpers.ClassParameter.from(Object.class, file));
            } else {
                ReflectionHelpers.callInstanceMethod(mActivity, method,
                        ReflectionHelpers.ClassParameter.from(Object.class, file),
                        ReflectionHelpers.ClassParameter.from(int.class, error));
            }
        });
        ReflectionHelpers.callInstanceMethod(mActivity, "sendMessage",
                ReflectionHelpers.ClassParameter.from(int.class, callBack),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
    }

    private static Object notifyFile(int id, String name, long size, long received, int type, int result) {
        Object file = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(WifiServer.class.getClassLoader(), "com.cyvolio.apad.kankan.HTTP_NOTIFY_FILE"));
        ReflectionHelpers.setField(file, "file_id", id);
        ReflectionHelpers.setField(file, "file_name", name);
        ReflectionHelpers.setField(file, "file_size", (int) size);
        ReflectionHelpers.setField(file, "recved_size", (int) received);
        ReflectionHelpers.setField(file, "type", type);
        ReflectionHelpers.setField(file, "result", result);
        ReflectionHelpers.setField(file, "upload_method", 0);
        return file;
    }

    /**
     * Reads a multipart/form-data body; each file part is streamed to the upload folder. The
     * request's length stands for the file's size until the file is whole.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find()) {
            StubServer.reply(exchange, 400, "multipart/form-data expected".getBytes("UTF-8"));
            return;
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes("ISO-8859-1");
        long length = Math.max(0, Long.parseLong(String.valueOf(
                exchange.getRequestHeaders().getFirst("Content-Length")).replace("null", "0")));
        PartReader in = new PartReader(exchange.getRequestBody(), delimiter);
        mUploadDir.mkdirs();
        int saved = 0;
        in.skipPart();
        String headers;
        while ((headers = in.readHeaders()) != null) {
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find() || name.group(1).isEmpty()) {
                in.skipPart();
                continue;
            }
            String fileName = new File(name.group(1).replace('\\', '/')).getName();
            int id = sNextFile.getAndIncrement();
            notify("wifi_file_add_new", notifyFile(id, fileName, length, 0, 0, 0), null);
            File target = new File(mUploadDir, fileName);
            long received = 0;
            long reported = System.currentTimeMillis();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    if (System.currentTimeMillis() - reported >= 500) {
                        reported = System.currentTimeMillis();
                        notify("wifi_file_fresh_state", notifyFile(id, fileName, length, received, 2, 0), null);
                    }
                }
            } catch (IOException e) {
                out.close();
                notify("wifi_file_error", notifyFile(id, fileName, length, received, 4, -1), 4);
                throw e;
            }
            out.close();
            notify("wifi_file_finish", notifyFile(id, fileName, received, received, 3, 0), null);
            saved++;
        }
        StubServer.reply(exchange, 200, ("<html><head><meta charset=\"utf-8\"></head><body>"
                + saved + " 个文件上传完毕。<a href=\"/\">继续上传</a></body></html>").getBytes("UTF-8"));
    }

    /** Splits a multipart body at its delimiter, part by part, without holding a part in memory. */
    private static class PartReader {
        private final InputStream mIn;
        private final byte[] mDelimiter;
        private final byte[] mWindow;
        private int mFill;
        private boolean mPartEnd;
        private boolean mBodyEnd;

        PartReader(InputStream in, byte[] delimiter) {
            mIn = in;
            mDelimiter = delimiter;
            mWindow = new byte[delimiter.length + 8192];
            // the body starts with the delimiter without its leading CRLF
            mWindow[0] = '\r';
            mWindow[1] = '\n';
            mFill = 2;
        }

        /** Reads this part's bytes; -1 at its end. An early end of the body is an error. */
        int read(byte[] buffer) throws IOException {
            if (mPartEnd) {
                return -1;
            }
            int at = indexOf();
            while (at < 0 && mFill < mWindow.length) {
                int n = mIn.read(mWindow, mFill, mWindow.length - mFill);
                if (n == -1) {
                    break;
                }
                mFill += n;
                at = indexOf();
            }
            if (at == 0) {
                mPartEnd = true;
                consume(mDelimiter.length);
                return -1;
            }
            int safe = at > 0 ? at : mFill - mDelimiter.length;
            if (safe <= 0) {
                throw new IOException("upload ended early");
            }
            int count = Math.min(safe, buffer.length);
            System.arraycopy(mWindow, 0, buffer, 0, count);
            consume(count);
            return count;
        }

        void skipPart() throws IOException {
            byte[] buffer = new byte[8192];
            while (read(buffer) != -1) {
                // skipped
            }
        }

        /** The headers of the next part, or null after the last one. */
        String readHeaders() throws IOException {
            if (mBodyEnd) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            int c;
            while ((c = next()) != -1) {
                text.append((char) c);
                if (text.length() == 2 && text.toString().equals("--")) {
                    mBodyEnd = true;
                    return null;
                }
                if (text.toString().endsWith("\r\n\r\n")) {
                    mPartEnd = false;
                    return new String(text.toString().getBytes("ISO-8859-1"), "UTF-8");
                }
            }
            mBodyEnd = true;
            return null;
        }

        private int next() throws IOException {
            if (mFill == 0) {
                int n = mIn.read(mWindow, 0, mWindow.length);
                if (n <= 0) {
                    return -1;
                }
                mFill = n;
            }
            int c = mWindow[0] & 0xff;
            consume(1);
            return c;
        }

        private int indexOf() {
            outer:
            for (int i = 0; i + mDelimiter.length <= mFill; i++) {
                for (int j = 0; j < mDelimiter.length; j++) {
                    if (mWindow[i + j] != mDelimiter[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private void consume(int count) {
            System.arraycopy(mWindow, count, mWindow, 0, mFill - count);
            mFill -= count;
        }
    }
}
