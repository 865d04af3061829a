package melvelix.com.mechcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** The launcher opens the login screen, with the account that signed in last. */
public class StartTest extends AppTestBase {
    @Test
    public void launcherOpensLoginWithLastAccount() {
        Activity first = launch();
        assertTrue(first instanceof LoginActivity);
        // Before any sign-in the username field is empty.
        assertEquals("", shown(first, R.id.et_username));

        signIn(DRIVER, PASSWORD);

        // A new launch after signing in must prefill the account that signed in.
        Activity again = launch();
        assertTrue(again instanceof LoginActivity);
        assertEquals(DRIVER, shown(again, R.id.et_username));
    }
}
