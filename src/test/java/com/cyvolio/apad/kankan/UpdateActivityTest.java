/*
 * Drives UpdateActivity under Robolectric against the update server address stored in preferences,
 * and checks what the screen tells the user. A newer version is offered, downloaded to a fixed
 * path and handed to the package installer. The same version, or a server that cannot be reached,
 * is reported only when the check was started by hand; an automatic check closes silently. Every
 * test starts from Fresh.service() and a deleted apk, so a file left by an earlier test cannot
 * pass the byte comparison.
 */
package com.cyvolio.apad.kankan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cyvolio.apad.kankan.stubs.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * The file the installer intent must point at. setUp deletes it before each test, so its bytes
     * can only come from this test's download.
     */
    private final File apk = new File("/sdcard/Thunder/KankanActivity.apk");
    private UpdateActivity update;

    @Before
    public void setUp() throws Exception {
        Fresh.service();
        apk.delete();
    }

    private void server(String url) {
        // commit() writes synchronously, so the server address is stored before open() builds the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(UpdateActivity.UPDATE_SERVER_SETTING, url).commit();
    }

    /** Opens the screen and waits for it to speak up or leave; returns what it says. */
    private AlertDialog open(boolean auto) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class);
        if (auto) {
            // A manual check carries no AutoUpdate extra at all, rather than the extra set to
            // false.
            intent.putExtra("AutoUpdate", true);
        }
        update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        // Either condition ends the wait, because an automatic check with nothing to report
        // finishes without a dialog. The result is then null, which the automatic-check tests
        // expect.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null || update.isFinishing(), 10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        AlertDialog offer = open(false);
        assertEquals("当前版本：1.0\n发现新版本：1.1\n是否更新？", message(offer));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the positive button starts the download. The activity finishing is the sign
        // that the install intent has been started.
        assertTrue(Host.runUntil(() -> update.isFinishing(), 10000));

        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk.getPath(), install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded bytes must equal the file the server serves, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/update.example/KankanActivity.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void theSameVersionIsToldOnlyWhenAsked() {
        server(Host.UPDATE_SERVER + "same/");
        assertEquals("当前版本：1.0\n已是最新版本。", message(open(false)));
        // Clears the manual run's dialog, so getLatestDialog afterwards can only return one shown
        // by the automatic run.
        ShadowDialog.reset();
        open(true);
        assertTrue(update.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anUnreachableServerIsToldOnlyWhenAsked() {
        server("http://127.0.0.1:1/");
        AlertDialog told = open(false);
        assertEquals("无法连接更新服务器，请稍后再试。", message(told));
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An already-true condition with no wait gives the click's follow-up one pass before the
        // finish check.
        Host.runUntil(() -> true, 0);
        assertTrue(update.isFinishing());
        ShadowDialog.reset();
        open(true);
        assertTrue(update.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void automaticallyOnlyANewerVersionSpeaksUp() {
        // An automatic check still shows the same offer when a newer version exists.
        assertEquals("当前版本：1.0\n发现新版本：1.1\n是否更新？", message(open(true)));
    }
}
