/*
 * Calls service and utility methods directly and checks what they produce: the share-server search
 * and a found server's file list, the download receiver clearing its notification,
 * ConnectMonitor's toasts on data-connection changes, and the two light controllers dimming and
 * restoring. Only the search test needs a running engine; it gets a fresh one through Fresh and
 * stops it in finally, so later tests never inherit a running engine.
 */
package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.cyvolio.apad.kankan.lanvideo.LanVideoXmlInfo;
import com.cyvolio.apad.kankan.lanvideo.LanVideoXmlParser;
import com.cyvolio.apad.kankan.network.ConnectMonitor;
import com.cyvolio.apad.kankan.service.KankanService;
import com.cyvolio.apad.kankan.service.ServerInfo;
import com.cyvolio.apad.kankan.stubs.Host;
import com.cyvolio.apad.kankan.stubs.ShareServer;
import com.cyvolio.apad.kankan.util.BroadcastLightController;
import com.cyvolio.apad.kankan.util.HandlerLightController;
import com.cyvolio.apad.kankan.util.XMLLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Calls of the service and the library that nothing in the app makes yet. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    /**
     * Folder served by both share servers; the search test expects four files in it, one of them
     * movie2.mp4 at 28038 bytes.
     */
    private static final File MEDIA = new File("stubs/www/media-feed.example/media");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theServerSearchFindsTheShareServersOfThisNetwork() throws Exception {
        KankanService service = Fresh.engine();
        ShareServer share = new ShareServer("客厅电脑", MEDIA);
        // This server answers with a malformed description, and the search must drop it: found
        // must hold the one good server only.
        ShareServer broken = new ShareServer("坏的", MEDIA) {
            protected String describe(String ip) {
                return "ip=" + ip + ";&坏的;password=0";
            }
        };
        final List<Message> heard = new ArrayList<Message>();
        // Message.obtain copies each message because Android recycles the original once
        // handleMessage returns.
        service.setListener(new Handler() {
            public void handleMessage(Message msg) {
                heard.add(Message.obtain(msg));
            }
        });
        try {
            service.startSearchServer();
            // Waits until the latest message has what 204; the first message heard must then be
            // 203, carrying the found servers as a List.
            assertTrue(Host.runUntil(() -> !heard.isEmpty() && heard.get(heard.size() - 1).what == 204, 5000));
            assertEquals(203, heard.get(0).what);
            @SuppressWarnings("unchecked")
            List<ServerInfo> found = (List<ServerInfo>) heard.get(0).obj;
            assertEquals(1, found.size());
            ServerInfo server = found.get(0);
            assertEquals("客厅电脑", server.mServerName);
            assertEquals(4, server.mFileNum);
            assertEquals(0, server.mIsNeedPassword);
            // The port reported for the found server must be the one the share server listens on.
            assertEquals(share.httpPort(), server.port);

            heard.clear();
            // A restart must again end with a 204 message.
            service.restartSearchServer();
            assertTrue(Host.runUntil(() -> !heard.isEmpty() && heard.get(heard.size() - 1).what == 204, 5000));
            heard.clear();
            service.startSearchServer();
            // Stopping right after starting, then letting the loop run 1.5 s with a condition that
            // never holds, must leave no 204 as the latest message.
            service.stopSearchServer();
            Host.runUntil(() -> false, 1500);
            assertTrue(heard.isEmpty() || heard.get(heard.size() - 1).what != 204);

            // a share server's file list, as LanVideoXmlParser reads it
            final Object[] list = new Object[1];
            final CountDownLatch done = new CountDownLatch(1);
            // XMLLoader fetches filelist.xml from the found address and port, parses it with
            // LanVideoXmlParser and hands the result to the callback; the latch lets the test wait
            // up to five seconds for it.
            new XMLLoader().load("http://" + server.mIpStr + ":" + server.port + "/filelist.xml", new LanVideoXmlParser(),
                    (info, what) -> {
                        list[0] = info;
                        done.countDown();
                    }, 0);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            LanVideoXmlInfo files = (LanVideoXmlInfo) list[0];
            assertEquals("4", files.total);
            LanVideoXmlInfo.file movie = null;
            for (LanVideoXmlInfo.file file : files.fileList) {
                if ("movie2.mp4".equals(file.name)) {
                    movie = file;
                }
            }
            // If no entry is named movie2.mp4, movie stays null and this line throws; the listed
            // size must match the 28038 bytes actually fetched from its url.
            assertEquals("28038", movie.size);
            assertEquals(28038, Fresh.get(movie.url).length);
        } finally {
            share.stop();
            broken.stop();
            // Runs even after a failed assertion, so neither the share servers nor the engine
            // outlive the test; the 300 ms loop lets the stop be handled.
            service.stopDownloadEngine(new Handler(), 0);
            Host.runUntil(() -> true, 300);
        }
    }

    @Test
    public void theDownloadReceiverCancelsTheNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts under the receiver's own tag and id so the broadcast has something to cancel.
        manager.notify(KankanReceiver.NOTIFY_TAG, KankanReceiver.NOTIFY_ID, new Notification());
        assertNotNull(shadowOf(manager).getNotification(KankanReceiver.NOTIFY_TAG, KankanReceiver.NOTIFY_ID));
        // setPackage restricts the broadcast to this app; the following zero-time loop lets it be
        // delivered before the check.
        context.sendBroadcast(new Intent(KankanReceiver.ACTION).setPackage(context.getPackageName()));
        Host.runUntil(() -> true, 0);
        assertNull(shadowOf(manager).getNotification(KankanReceiver.NOTIFY_TAG, KankanReceiver.NOTIFY_ID));
    }

    @Test
    public void theConnectMonitorToastsDataConnectionChanges() {
        new ConnectMonitor(context).start();
        // the telephony service tells the listener the monitor registered
        PhoneStateListener telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getListener();
        // Host.setWifi decides the result: connected without Wi-Fi, disconnected, and connected on
        // Wi-Fi must each give a different toast.
        Host.setWifi(false);
        telephony.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        assertEquals("使用非WLAN网络", ShadowToast.getTextOfLatestToast());
        telephony.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
        assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
        Host.setWifi(true);
        telephony.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        assertEquals("当前网络为WLAN", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLightControllersDimAndRestore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] next = { 0 };
        HandlerLightController handler = new HandlerLightController(activity, new Handler()) {
            public void PreAction() {
            }

            public void NextAction() {
                next[0]++;
            }
        };
        // startAction must set the window brightness to exactly 0.5 and make the controller
        // unclickable.
        handler.startAction();
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(!handler.IsClickable());
        // mTimer is read before finishing: Timer.schedule throws IllegalStateException on a
        // cancelled timer, which proves finishLoadingAction cancelled it.
        Timer timeout = ReflectionHelpers.getField(handler, "mTimer");
        handler.finishLoadingAction();
        try {
            timeout.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the timeout still runs after the action finished");
        } catch (IllegalStateException cancelled) {
            // expected
        }
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(handler.IsClickable());
        // finishLoadingAction must call NextAction exactly once.
        assertEquals(1, next[0]);

        // This controller sends broadcasts instead of changing the window: turnDark in the
        // brightness extra on start, turnNormal on finish. The extra's key is a string resource's
        // text and its value is a resource id.
        BroadcastLightController broadcast = new BroadcastLightController(activity) {
            public void PreAction() {
            }

            public void NextAction() {
            }
        };
        broadcast.startAction();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent dark = sent.get(sent.size() - 1);
        assertEquals("com.cyvolio.kankan.Channel.Action", dark.getAction());
        assertEquals(R.string.turnDark, dark.getIntExtra(context.getString(R.string.brightness), 0));
        broadcast.finishLightAction();
        sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(R.string.turnNormal, sent.get(sent.size() - 1).getIntExtra(context.getString(R.string.brightness), 0));
        assertTrue(broadcast.IsClickable());
    }
}
