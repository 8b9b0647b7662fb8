package com.cyvolio.apad.kankan.stubs;

import android.content.Context;

import com.cyvolio.apad.kankan.service.DownloadEngine;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the maker's native download/VOD engine (libdownload_engine and friends, which
 * can't be had): a Robolectric shadow answering DownloadEngine's native methods with plain Java
 * HTTP and files. It calls back into the engine the way the native code does (the public
 * *Notify methods and fields of DownloadEngine).
 */
@Implements(DownloadEngine.class)
public class ShadowDownloadEngine {
    @RealObject
    private DownloadEngine mEngine;

    /** The one local server of the process: a newer engine's init replaces an older one's. */
    private static EngineHttpServer sHttpServer;
    private EngineHttpServer mHttpServer;
    private String mHomePath;
    private String mDownloadPath;
    private String mKankanPath;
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
        mKankanPath = path;
        return 0;
    }

    /** Hands every kept download task back through addTaskItem. */
    @Implementation
    protected int getAllTasks() {
        return 0;
    }

    @Implementation
    protected void sdcardoperated(boolean valid) {
        mSdCardValid = valid;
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
