package com.cyvolio.apad.kankan.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvolio.apad.kankan.service.DownloadEngine;
import com.cyvolio.apad.kankan.service.TaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the maker's native download/VOD engine (libdownload_engine and friends, which
 * can't be had): a Robolectric shadow answering DownloadEngine's native methods with plain Java
 * HTTP and files. It calls back into the engine the way the native code does (the public
 * *Notify methods and fields of DownloadEngine), on the engine's message thread.
 *
 * Download tasks fetch their URL over HTTP into the save path, from where they stopped; they are
 * kept in HOME/tasks.txt, so they outlive a restart. Error codes: 13 the file can't be saved
 * (no SD card), 102409 the file is already a task, 102416 the file already exists, 102436 the
 * task is already running, 102401 no such task or a bad URL.
 *
 * A VOD task (ids from 1000001 on, apart from the download tasks) fetches its video into
 * HOME/vod/ID; once it has it all, getlocalurl answers http://127.0.0.1:26002/vod/ID. For a
 * finished download task it answers the local file's URL.
 *
 * The LAN server search asks, over UDP, for the share servers of this network (ShareServer
 * answers it): each answer is reported through onFindServerNotify, then
 * onFinishFindServerNotify ends the search after SEARCH_MILLIS.
 */
@Implements(DownloadEngine.class)
public class ShadowDownloadEngine {
    @RealObject
    private DownloadEngine mEngine;

    /** The one local server of the process: a newer engine's init replaces an older one's. */
    private static EngineHttpServer sHttpServer;
    private EngineHttpServer mHttpServer;
    private String mHomePath;
    /** Posts the callbacks to the engine's message thread, where the engine expects them. */
    private Handler mCallbacks;
    private final Map<Integer, Task> mTasks = new ConcurrentSkipListMap<Integer, Task>();
    private int mNextId = 1;
    private static final int VOD_IDS = 1000000;
    private final Map<Integer, Task> mVodTasks = new ConcurrentSkipListMap<Integer, Task>();
    private int mNextVodId = VOD_IDS + 1;
    private static final int SEARCH_MILLIS = 1000;
    private volatile Thread mSearch;
    private String mDownloadPath;
    private boolean mSdCardValid = true;

    /** Skips System.loadLibrary: there is no native library here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Starts the engine's local HTTP server on the resource folder, then reports the network
     * state, which is how the native engine answers an init.
     */
    @Implementation
    protected int init(Context context, DownloadEngine delegate, String homePath, String verName,
            int partnerId) {
        mHomePath = homePath;
        mCallbacks = new Handler(Looper.myLooper());
        loadTasks();
        synchronized (ShadowDownloadEngine.class) {
            if (sHttpServer != null) {
                sHttpServer.stop();
            }
            try {
                sHttpServer = mHttpServer = new EngineHttpServer(new File(homePath, "resource"));
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
        delegate.networkChangedNotify(1, 1);
        return 0;
    }

    @Implementation
    protected int uninit() {
        for (Task task : mTasks.values()) {
            task.stop(TaskInfo.PAUSED);
        }
        saveTasks();
        for (int id : mVodTasks.keySet()) {
            destroyvodtask(id);
        }
        synchronized (ShadowDownloadEngine.class) {
            if (mHttpServer != null && mHttpServer == sHttpServer) {
                mHttpServer.stop();
                sHttpServer = null;
            }
            mHttpServer = null;
        }
        return 0;
    }

    @Implementation
    protected String getdownloadpath() {
        return mDownloadPath;
    }

    @Implementation
    protected int setdownloadpath(String path) {
        mDownloadPath = path;
        return 0;
    }

    @Implementation
    protected int setkankanpath(String path) {
        return 0;
    }

    /** Hands every kept download task back through addTaskItem, the oldest first. */
    @Implementation
    protected int getAllTasks() {
        for (Task task : mTasks.values()) {
            mEngine.addTaskItem(task.id, task.state, task.fileName, task.downloaded, task.size);
        }
        return 0;
    }

    @Implementation
    protected int createtask(String addr, String savePath, String fileName) {
        if (addr == null || !addr.startsWith("http://")) {
            return 102401;
        }
        if (!mSdCardValid || !new File(savePath).isDirectory()) {
            return 13;
        }
        File file = new File(savePath, fileName);
        for (Task task : mTasks.values()) {
            if (task.file().equals(file)) {
                return 102409;
            }
        }
        if (file.exists()) {
            return 102416;
        }
        Task task = new Task(mNextId++, addr, savePath, fileName);
        mTasks.put(task.id, task);
        setTaskId(task.id);
        task.start();
        saveTasks();
        return 0;
    }

    @Implementation
    protected int pausetask(int index) {
        Task task = mTasks.get(index);
        if (task == null) {
            return 102401;
        }
        if (task.state == TaskInfo.RUNNING || task.state == TaskInfo.WAITING) {
            task.stop(TaskInfo.PAUSED);
            saveTasks();
        }
        return 0;
    }

    @Implementation
    protected int resumetask(int index) {
        Task task = mTasks.get(index);
        if (task == null) {
            return 102401;
        }
        if (task.state == TaskInfo.RUNNING || task.state == TaskInfo.WAITING) {
            return 102436;
        }
        if (!mSdCardValid || !new File(task.savePath).isDirectory()) {
            return 13;
        }
        if (task.state != TaskInfo.SUCCESS) {
            task.start();
            saveTasks();
        }
        return 0;
    }

    @Implementation
    protected int destroytask(int index, boolean deleteFile) {
        Task task = mTasks.remove(index);
        if (task == null) {
            return 102401;
        }
        task.stop(5);
        if (deleteFile) {
            task.file().delete();
        }
        saveTasks();
        return 0;
    }

    @Implementation
    protected int gettaskstate(int taskId) {
        Task task = mTasks.get(taskId);
        return task == null ? -1 : task.state;
    }

    @Implementation
    protected int istaskfilesexist(int taskId) {
        Task task = mTasks.get(taskId);
        return task != null && task.file().isFile() ? 0 : 1;
    }

    @Implementation
    protected int gettaskrunningstatus(int index) {
        return fill(index > VOD_IDS ? mVodTasks.get(index) : mTasks.get(index), mEngine.mTaskInfo);
    }

    @Implementation
    protected int createvodtask(String url) {
        if (url == null || !url.startsWith("http://")) {
            return 102401;
        }
        File dir = new File(mHomePath, "vod");
        dir.mkdirs();
        Task task = new Task(mNextVodId++, url, dir.getPath(), String.valueOf(mNextVodId - 1));
        task.file().delete();
        mVodTasks.put(task.id, task);
        setTaskId(task.id);
        task.start();
        return 0;
    }

    /** null until the video is all there; then where the local server serves it. */
    @Implementation
    protected String getlocalurl(int index) {
        Task vod = mVodTasks.get(index);
        if (vod != null) {
            if (vod.state != TaskInfo.SUCCESS) {
                return null;
            }
            sHttpServer.serve("/vod/" + index, vod.file());
            return "http://127.0.0.1:" + EngineHttpServer.PORT + "/vod/" + index;
        }
        Task task = mTasks.get(index);
        if (task == null || task.state != TaskInfo.SUCCESS) {
            return null;
        }
        try {
            return "http://127.0.0.1:" + EngineHttpServer.PORT + "/localfile?fullpath="
                    + URLEncoder.encode(task.file().getPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected int destroyvodtask(int taskId) {
        Task vod = mVodTasks.remove(taskId);
        if (vod == null) {
            return 102401;
        }
        vod.stop(5);
        if (sHttpServer != null) {
            sHttpServer.serve("/vod/" + taskId, null);
        }
        vod.file().delete();
        return 0;
    }

    @Implementation
    protected int getdownloadtaskinfo(int index) {
        return fill(mTasks.get(index), mEngine.mDownloadTaskInfo);
    }

    private static int fill(Task task, TaskInfo info) {
        if (task == null) {
            return 102401;
        }
        info.mTaskId = task.id;
        info.mFileName = task.fileName;
        info.mUrl = task.url;
        info.downloadedSize = task.downloaded;
        info.fileSize = task.size;
        info.mTaskState = task.state;
        info.mDownloadSpeed = task.speed;
        return 0;
    }

    /** Fetches url into path/fileName in the background, then calls onHttpGetFileNotify. */
    @Implementation
    protected int httpgetfile(final String url, final String path, final String fileName,
            final int action) {
        new Thread("httpgetfile") {
            public void run() {
                int result = 0;
                try {
                    fetch(url, new File(path, fileName), 0, null);
                } catch (IOException e) {
                    result = -1;
                }
                final int ret = result;
                mCallbacks.post(() -> callEngine("onHttpGetFileNotify", ret, action));
            }
        }.start();
        return 0;
    }
    @Implementation
    protected void sdcardoperated(boolean valid) {
        mSdCardValid = valid;
    }

    private void setTaskId(int id) {
        ReflectionHelpers.setField(mEngine, "mTaskId", id);
    }

    /** Calls one of the engine's private int,int callbacks, as the native code does. */
    private void callEngine(String method, int a, int b) {
        ReflectionHelpers.callInstanceMethod(mEngine, method,
                ClassParameter.from(int.class, a),
                ClassParameter.from(int.class, b));
    }

    /**
     * GETs url into file, appending from offset when the server takes "Range: bytes=N-" (else
     * from the start). The listener hears the start and total size, then writes each block, or
     * stops the transfer by returning false.
     */
    static void fetch(String url, File file, long offset, Progress listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        int status = connection.getResponseCode();
        if (status != 200 && status != 206) {
            connection.disconnect();
            throw new IOException(url + ": HTTP " + status);
        }
        long start = status == 206 ? offset : 0;
        long length = connection.getContentLengthLong();
        if (listener != null) {
            listener.onStart(start, length < 0 ? -1 : start + length);
        }
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file, start > 0);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (listener == null) {
                    out.write(buffer, 0, count);
                } else if (!listener.onBlock(out, buffer, count)) {
                    return;
                }
            }
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
    }

    interface Progress {
        void onStart(long start, long total);

        boolean onBlock(OutputStream out, byte[] buffer, int count) throws IOException;
    }

    /** One download task and the thread that fetches it. */
    private class Task implements Progress {
        final int id;
        final String url;
        final String savePath;
        final String fileName;
        volatile int state = TaskInfo.WAITING;
        volatile long downloaded;
        volatile long size;
        volatile int speed;
        private Thread mThread;
        private long mSpeedTime;
        private long mSpeedBytes;

        Task(int id, String url, String savePath, String fileName) {
            this.id = id;
            this.url = url;
            this.savePath = savePath;
            this.fileName = fileName;
        }

        File file() {
            return new File(savePath, fileName);
        }

        synchronized void start() {
            setState(TaskInfo.RUNNING);
            final Thread thread = new Thread("download-" + id) {
                public void run() {
                    try {
                        fetch(url, file(), file().length(), Task.this);
                        if (mThread == this) {
                            setState(downloaded >= size || size < 0 ? TaskInfo.SUCCESS : TaskInfo.FAILED);
                        }
                    } catch (IOException e) {
                        if (mThread == this) {
                            setState(TaskInfo.FAILED);
                        }
                    }
                    if (mThread == this && id < VOD_IDS) {
                        saveTasks();
                    }
                }
            };
            mThread = thread;
            thread.start();
        }

        /** Ends the transfer, if any, in the given state. */
        synchronized void stop(int newState) {
            mThread = null;
            speed = 0;
            if (state == TaskInfo.RUNNING || state == TaskInfo.WAITING || newState == 5) {
                setState(newState);
            }
        }

        private void setState(final int newState) {
            state = newState;
            if (newState != TaskInfo.RUNNING) {
                speed = 0;
            }
            if (id > VOD_IDS) {
                return;
            }
            // The engine's list learns the last sizes of a running task, then its new state.
            mCallbacks.post(() -> {
                mEngine.taskItemUpdate(id);
                mEngine.taskStateChangedNotify(id, newState);
            });
        }

        public void onStart(long start, long total) {
            downloaded = start;
            size = total;
            mSpeedTime = System.currentTimeMillis();
            mSpeedBytes = start;
        }

        /** Writes only while this thread is the task's transfer: a stopped one writes nothing more. */
        public synchronized boolean onBlock(OutputStream out, byte[] buffer, int count) throws IOException {
            if (mThread != Thread.currentThread()) {
                return false;
            }
            out.write(buffer, 0, count);
            downloaded += count;
            long now = System.currentTimeMillis();
            if (now - mSpeedTime >= 1000) {
                speed = (int) ((downloaded - mSpeedBytes) * 1000 / (now - mSpeedTime));
                mSpeedTime = now;
                mSpeedBytes = downloaded;
            }
            return true;
        }
    }

    private File tasksFile() {
        return new File(mHomePath, "tasks.txt");
    }

    /** Reads HOME/tasks.txt; a task that was running when the engine stopped comes back paused. */
    private void loadTasks() {
        mTasks.clear();
        try {
            for (String line : Files.readAllLines(tasksFile().toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t", 7);
                if (f.length < 7) {
                    continue;
                }
                Task task = new Task(Integer.parseInt(f[0]), f[4], f[5], f[6]);
                int state = Integer.parseInt(f[1]);
                task.state = state == TaskInfo.RUNNING || state == TaskInfo.WAITING ? TaskInfo.PAUSED : state;
                task.downloaded = Long.parseLong(f[2]);
                task.size = Long.parseLong(f[3]);
                mTasks.put(task.id, task);
                mNextId = Math.max(mNextId, task.id + 1);
            }
        } catch (IOException e) {
            // no kept tasks yet
        }
    }

    private synchronized void saveTasks() {
        if (mHomePath == null) {
            return;
        }
        try {
            PrintWriter out = new PrintWriter(tasksFile(), "UTF-8");
            for (Task t : mTasks.values()) {
                out.println(t.id + "\t" + t.state + "\t" + t.downloaded + "\t" + t.size + "\t" + t.url
                        + "\t" + t.savePath + "\t" + t.fileName);
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected int startsearchserver() {
        final Thread search = new Thread("server-search") {
            public void run() {
                search(this);
            }
        };
        mSearch = search;
        search.start();
        return 0;
    }

    @Implementation
    protected int stopsearchserver() {
        mSearch = null;
        return 0;
    }

    @Implementation
    protected int restartsearchserver() {
        stopsearchserver();
        return startsearchserver();
    }

    /** Asks every share server on this machine and the local network, and reports the answers. */
    private void search(Thread self) {
        Set<String> seen = new HashSet<String>();
        int result = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(100);
            byte[] ask = ShareServer.SEARCH.getBytes(StandardCharsets.UTF_8);
            for (String host : new String[] { "127.0.0.1", "255.255.255.255" }) {
                for (int port = ShareServer.FIRST_SEARCH_PORT; port < ShareServer.FIRST_SEARCH_PORT + ShareServer.SEARCH_PORTS; port++) {
                    try {
                        socket.send(new DatagramPacket(ask, ask.length, InetAddress.getByName(host), port));
                    } catch (IOException unreachable) {
                        // no broadcast on this network
                    }
                }
            }
            long end = System.currentTimeMillis() + SEARCH_MILLIS;
            byte[] buffer = new byte[512];
            while (mSearch == self && System.currentTimeMillis() < end) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException quiet) {
                    continue;
                }
                String[] text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).split(" ", 2);
                byte[] from = answer.getAddress().getAddress();
                final int ip = ((from[0] & 0xff) << 24) | ((from[1] & 0xff) << 16) | ((from[2] & 0xff) << 8) | (from[3] & 0xff);
                final int port = Integer.parseInt(text[0]);
                final String description = text.length > 1 ? text[1] : null;
                // a server answering both the loopback and the broadcast ask is one server
                if (seen.add(text[0] + " " + description)) {
                    mCallbacks.post(() -> ReflectionHelpers.callInstanceMethod(mEngine,
                            "onFindServerNotify",
                            ClassParameter.from(int.class, ip),
                            ClassParameter.from(int.class, port),
                            ClassParameter.from(String.class, description)));
                }
            }
        } catch (IOException e) {
            result = -1;
        }
        if (mSearch == self) {
            final int ret = result;
            mCallbacks.post(() -> ReflectionHelpers.callInstanceMethod(mEngine,
                    "onFinishFindServerNotify", ClassParameter.from(int.class, ret)));
        }
    }

    @Implementation
    protected String geterrorinfo(int errorcode) {
        switch (errorcode) {
        case 13:
            return "文件保存失败";
        case 102409:
            return "任务已存在";
        case 102416:
            return "文件已存在";
        case 102436:
            return "任务正在下载";
        case 102401:
            return "任务不存在";
        default:
            return "错误(" + errorcode + ")";
        }
    }

    /** Statistics for the maker's servers: nothing to send them to. */
    @Implementation
    protected int reportModeSwitch(int playMode, int movieId, int episodeId, int videoType) {
        return 0;
    }

    @Implementation
    protected int reportWifiTransfer(int method, String filePath, int error) {
        return 0;
    }

    @Implementation
    protected int reportPlayDuration(int playMode, int movieId, int episodeId, int videoType,
            int isHistory, int playDuration) {
        return 0;
    }
}
