package melvelix.com.mechcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 20: the silent update check that starts with the signed-in app. */
public class UpdaterTest extends AppTestBase {
    @Test
    public void newerVersionIsOfferedAndOkOpensItsUrl() {
        server.setLatestVersion(2, "1.1", "修复问题", "http://www.service.example/mechcard-1.1.apk");
        signIn(DRIVER, PASSWORD);
        waitFor("update dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()));
        AlertDialog offer = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().get();
        assertEquals(str(R.string.updater_foundmsg, "1.1", "\n修复问题"), shadowOf(offer).getMessage().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.service.example/mechcard-1.1.apk", open.getDataString());
    }

    @Test
    public void nothingNewerShowsNothing() {
        MainActivity main = signIn(DRIVER, PASSWORD);
        waitFor("driver home", () -> content(main) instanceof HomeDriverFragment);
        long until = System.currentTimeMillis() + 1500;
        waitFor("the check's answer", () -> System.currentTimeMillis() > until);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(!(d instanceof AlertDialog) || !d.isShowing());
    }
}
