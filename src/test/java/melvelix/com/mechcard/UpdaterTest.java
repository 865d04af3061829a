/*
 * Tests the update check that Updater runs once the app starts, by setting the latest version on
 * the test server and then watching the AlertDialogs that Robolectric's ShadowDialog records. The
 * tests cover four cases: the offer's message and the view intent that OK starts, silence when
 * nothing is newer, the failure message when a download fails, and a listener whose onPostDoUpdate
 * returns ABORD.
 */
package melvelix.com.mechcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.melvelix.libs.Updater;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The silent update check that starts with the signed-in app. */
public class UpdaterTest extends AppTestBase {
    @Test
    public void newerVersionIsOfferedAndOkOpensItsUrl() {
        server.setLatestVersion(2, "1.1", "修复问题", "http://www.service.example/mechcard-1.1.apk");
        signIn(DRIVER, PASSWORD);
        AlertDialog offer = offer();
        // The expected text fills the format string with the version name and with the message
        // prefixed by a newline.
        assertEquals(str(R.string.updater_foundmsg, "1.1", "\n修复问题"), shadowOf(offer).getMessage().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued tasks lets work that the click posted take effect
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.service.example/mechcard-1.1.apk", open.getDataString());
    }

    @Test
    public void nothingNewerShowsNothing() {
        MainActivity main = signIn(DRIVER, PASSWORD);
        waitFor("driver home", () -> content(main) instanceof HomeDriverFragment);
        // A refusal leaves no dialog to wait for, so the test gives the check's answer a fixed 1.5
        // seconds of wall time instead.
        long until = System.currentTimeMillis() + 1500;
        waitFor("the check's answer", () -> System.currentTimeMillis() > until);
        // The test passes when each recorded dialog is either not an AlertDialog or no longer
        // showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(!(d instanceof AlertDialog) || !d.isShowing());
    }

    @Test
    public void aDownloadThatFailsShowsTheFailureNotTheInstaller() {
        // Unlike the first test, the url carries the download: prefix and uses the mechcard.server
        // system property as its base; the test expects this download to fail.
        server.setLatestVersion(2, "1.1", "", "download:" + System.getProperty("mechcard.server") + "mechcard-1.1.apk");
        signIn(DRIVER, PASSWORD);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the failure", () -> says(R.string.updater_failedmsg));
        // Null means the click started no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aListenerThatAbortsAfterTheDownloadGetsNoMessage() {
        server.setLatestVersion(2, "1.1", "", "download:" + System.getProperty("mechcard.server") + "mechcard-1.1.apk");
        boolean[] ended = {false};
        // Every callback returns CONTINUE except onPostDoUpdate, which sets the flag and returns
        // ABORD.
        new Updater(launch(), new Updater.UpdateListener() {
            @Override public int onPreCheckUpdate(Updater u, String name, int code, boolean silence) { return CONTINUE; }
            @Override public int onPostCheckUpdate(Updater u, String name, int code, String msg, String url, boolean silence) { return CONTINUE; }
            @Override public int onPreDoUpdate(Updater u) { return CONTINUE; }
            @Override public void onCancelUpdate(Updater u) { }
            @Override public int onPostDoUpdate(Updater u, boolean cancelled, File apk) {
                ended[0] = true;
                return ABORD;
            }
        }, true, (Locale) null).start();
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the download's end", () -> ended[0]);
        // The looper runs after the flag is set, so any message posted once the listener returns
        // is shown before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(says(R.string.updater_failedmsg));
    }

    /**
     * Waits until some AlertDialog is showing, then returns the first AlertDialog that
     * ShadowDialog recorded, whether or not that one is showing.
     */
    private static AlertDialog offer() {
        waitFor("update dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()));
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().get();
    }

    /**
     * True only when a showing AlertDialog's message equals the resource's text exactly.
     */
    private static boolean says(int message) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && str(message).equals(shadowOf((AlertDialog) d).getMessage().toString()));
    }
}
