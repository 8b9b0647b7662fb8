/*
 * Gives each test a clean start. service() deletes the download tree and the engine's data folder
 * and clears TabsInfoController's cached instance before starting the service. start() waits for
 * the engine's message queue, asks the engine to start and waits for its reply. engine() chains
 * the two. A test that restarts the engine calls start() on a new service without wiping, so kept
 * tasks survive.
 */
package com.cyvolio.apad.kankan;

import android.os.Handler;

import com.cyvolio.apad.kankan.channel.TabsInfoController;
import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.stubs.Host;

import java.io.File;
import java.io.IOException;

import org.robolectric.util.ReflectionHelpers;

/** Each test starts on a clean machine: no engine files, kept tasks or downloads, nothing cached. */
class Fresh {
    static final String DOWNLOADS = Host.SDCARD + "/TDDOWNLOAD/DOWNLOAD/";

    static KankanService service() throws IOException {
        delete(new File(Host.SDCARD, "TDDOWNLOAD"));
        delete(new File("/data/data/com.cyvolio.apad.kankan/Thunder"));
        // Without clearing the static mInstance, a controller built in an earlier test would be
        // reused.
        ReflectionHelpers.setStaticField(TabsInfoController.class, "mInstance", null);
        return Host.startService();
    }

    /** Starts the engine as MainActivity does, and waits for its answer. */
    static KankanService engine() throws IOException {
        return start(service());
    }

    static KankanService start(KankanService service) {
        Object engine = ReflectionHelpers.getField(service, "mDownloadEngine");
        // startDownloadEngine is called only after mMessageQueue exists, waiting up to 5000 ms for
        // it.
        Host.runUntil(() -> ReflectionHelpers.getField(engine, "mMessageQueue") != null, 5000);
        final boolean[] started = { false };
        service.startDownloadEngine(new Handler() {
            public void handleMessage(android.os.Message msg) {
                started[0] = true;
            }
        }, 1);
        Host.runUntil(() -> started[0], 10000);
        return service;
    }

    /** What a player or browser gets from the URL. */
    static byte[] get(String url) throws IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; listFiles gives null
     * for a plain file or missing path, which ends the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
