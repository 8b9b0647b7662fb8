package com.cyvolio.apad.kankan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.cyvolio.apad.kankan.UpdateActivity;
import com.cyvolio.apad.kankan.service.KankanService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a run, which Android itself does on a device: the stub servers up, the SD
 * card mounted, Wi-Fi connected, the Flash Player plugin installed, the update_server setting
 * pointed at the stub server, and KankanService created and bound to whoever binds it. The
 * app keeps its files where the code says, /sdcard/... and /data/data/com.cyvolio.apad.kankan/,
 * which are folders of this machine here.
 */
public class Host {
    public static final String SDCARD = "/sdcard";
    /** Where the update_server setting points runs and tests: StubServer, never 192.168.7.1. */
    public static final String UPDATE_SERVER = "http://update.example/";

    public static KankanService startService() throws IOException {
        StubServer.start();
        mountSdCard();
        setWifi(true);
        installFlashPlayer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(UpdateActivity.UPDATE_SERVER_SETTING, UPDATE_SERVER).commit();
        Application app = RuntimeEnvironment.getApplication();
        // KankanService is created and its onBind called here, at once and with an empty Intent,
        // and every later bindService gets that one binder; Android creates the service and calls
        // onBind only when a client first binds, passing that client's Intent.
        KankanService service = Robolectric.buildService(KankanService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, KankanService.class), service.onBind(new Intent()));
        // As on Android, onServiceDisconnected comes only when the service's process dies.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /**
     * The SD card at /sdcard, where the code's fixed paths (/sdcard/TDDOWNLOAD/...) expect it,
     * with this machine's disk sizes for its statistics.
     */
    public static void mountSdCard() {
        File sdcard = new File(SDCARD);
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(sdcard, (int) (sdcard.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (sdcard.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (sdcard.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    /** The tablet's Flash Player plugin, which the player screen asks for. */
    public static void installFlashPlayer() {
        PackageInfo flash = new PackageInfo();
        flash.packageName = "com.adobe.flashplayer";
        flash.versionName = "11.1.115.81";
        flash.applicationInfo = new ApplicationInfo();
        flash.applicationInfo.packageName = flash.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(flash);
    }

    /** What the display does when a SurfaceView is shown: its surface is created. */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                // Only surfaceCreated is called here; Android follows it with surfaceChanged,
                // giving the surface's format, width and height.
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Wi-Fi connected (to "KankanLAN"), or no network at all. */
    public static void setWifi(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(connected);
    }

    /**
     * Runs the main looper, letting the app's real threads (config loads, engine, downloads) work
     * meanwhile, until the condition holds or the time is up; returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
