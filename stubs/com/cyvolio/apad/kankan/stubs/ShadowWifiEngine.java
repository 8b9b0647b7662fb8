package com.cyvolio.apad.kankan.stubs;

import com.cyvolio.apad.kankan.service.WifiEngine;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of WifiEngine (the maker's Wi-Fi upload server): a Robolectric shadow
 * that runs a WifiServer while the engine is started.
 */
@Implements(WifiEngine.class)
public class ShadowWifiEngine {
    private WifiServer mServer;

    @Implementation
    protected void init() {
    }

    @Implementation
    protected void startserver(Object activity, String homePath, String resPath, String downloadPath) {
        try {
            mServer = new WifiServer(activity, resPath, downloadPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected void stopserver() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
    }

    @Implementation
    protected String getnetaddr() {
        return mServer == null ? null : mServer.address();
    }
}
