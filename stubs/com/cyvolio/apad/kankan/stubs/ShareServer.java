package com.cyvolio.apad.kankan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a LAN share server (a PC sharing its videos), which the engine's server search
 * finds. It answers a search datagram ("KANKAN-SEARCH") on the first free UDP port of
 * SEARCH_PORTS with "HTTPPORT DESCRIPTION", the description being
 * "ip=IP;&NAME;file_num=N;password=0"; over HTTP it serves its file list, /filelist.xml (the
 * format LanVideoXmlParser reads), and the files, /files/NAME.
 */
public class ShareServer {
    public static final int FIRST_SEARCH_PORT = 26005;
    public static final int SEARCH_PORTS = 5;
    public static final String SEARCH = "KANKAN-SEARCH";

    private final String mName;
    private final File mFolder;
    private final HttpServer mHttp;
    private final DatagramSocket mSearch;

    public ShareServer(String name, File folder) throws IOException {
        mName = name;
        mFolder = folder;
        mHttp = HttpServer.create(new InetSocketAddress(0), 8);
        mHttp.createContext("/", this::handle);
        mHttp.start();
        mSearch = bindSearchPort();
        Thread answer = new Thread(this::answerSearches, "share-server-" + name);
        answer.setDaemon(true);
        answer.start();
    }

    private static DatagramSocket bindSearchPort() throws SocketException {
        for (int port = FIRST_SEARCH_PORT; port < FIRST_SEARCH_PORT + SEARCH_PORTS; port++) {
            try {
                return new DatagramSocket(port);
            } catch (SocketException taken) {
                // try the next one
            }
        }
        throw new SocketException("no free search port");
    }

    public void stop() {
        mSearch.close();
        mHttp.stop(0);
    }

    public int httpPort() {
        return mHttp.getAddress().getPort();
    }

    private File[] files() {
        File[] files = mFolder.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    /** What the server says of itself to a search; ip is this machine's network address. */
    protected String describe(String ip) {
        return "ip=" + ip + ";&" + mName + ";file_num=" + files().length + ";password=0";
    }

    private void answerSearches() {
        byte[] buffer = new byte[512];
        while (!mSearch.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                mSearch.receive(request);
                if (!SEARCH.equals(new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8).trim())) {
                    continue;
                }
                byte[] answer = (httpPort() + " " + describe(WifiServer.lanAddress())).getBytes(StandardCharsets.UTF_8);
                mSearch.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a bad packet
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = WifiServer.lanAddress() + ":" + httpPort();
        if ("/filelist.xml".equals(path)) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<filelist>\n");
            File[] files = files();
            xml.append("  <total>").append(files.length).append("</total>\n");
            for (File file : files) {
                xml.append("  <file><name>").append(file.getName()).append("</name><cid>")
                        .append(Integer.toHexString(file.getName().hashCode())).append("</cid><size>")
                        .append(file.length()).append("</size><url>http://").append(host).append("/files/")
                        .append(URLEncoder.encode(file.getName(), "UTF-8")).append("</url><pic></pic></file>\n");
            }
            StubServer.reply(exchange, 200, xml.append("</filelist>\n").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = path.startsWith("/files/") ? new File(mFolder, path.substring("/files/".length())) : null;
        if (file == null || path.contains("..") || !file.isFile()) {
            StubServer.reply(exchange, 404, new byte[0]);
            return;
        }
        EngineHttpServer.sendFile(exchange, file, 0);
    }
}
