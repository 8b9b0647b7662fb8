package com.cyvolio.apad.kankan.stubs;

import com.cyvolio.apad.kankan.WifiTransportActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for WifiTransportActivity's native bridge into the Wi-Fi upload server: the queued
 * call arrives on the screen's thread and runs there (WifiServer).
 */
@Implements(WifiTransportActivity.class)
public class ShadowWifiTransportActivity extends org.robolectric.shadows.ShadowActivity {

    @Implementation
    protected static void sendWifiMessageHandler(int callBack, int userData) {
        WifiServer.run(callBack);
    }
}
