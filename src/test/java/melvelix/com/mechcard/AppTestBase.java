package melvelix.com.mechcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.melvelix.libs.Utils;
import com.melvelix.libs.view.CircleProgressDialog;
import com.melvelix.libs.view.TimedButton;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.BackendServer;
import melvelix.com.mechcard.host.Start;
import melvelix.com.mechcard.utils.Api;

/**
 * Drives the app as a user does, from the launcher, against the backend stand-in over HTTP.
 * Answers come back on the main looper, so waits run it until what the user would see is there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * These accounts all sign in with PASSWORD after each reset.
     */
    public static final String PASSWORD = "123456", DRIVER = "13800000001", DRIVER2 = "13800000002", MECH = "13900000001";
    protected static BackendServer server;
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        // The static field keeps the server across test classes in the same JVM. Port 0 takes a
        // free port, and the system property tells the app's Api where to call.
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("mechcard.server", "http://127.0.0.1:" + server.port() + "/");
        }
    }

    @Before
    public void resetWorld() {
        // Undoes accounts, passwords and PINs that earlier tests changed, and puts the fix back.
        server.reset();
        Start.setFix(Start.FIX_LAT, Start.FIX_LNG);
    }

    protected static void waitFor(String what, BooleanSupplier done) {
        // Each round runs the main looper first, so answers already posted count, then sleeps 20
        // ms to let HTTP threads deliver more. For example, an answer arriving after 100 ms is
        // seen within about six rounds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a toast with this text. */
    protected static void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String str(int id, Object... args) {
        // The args fill format placeholders in the string resource.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static MainActivity signIn(String account, String password) {
        LoginActivity login = (LoginActivity) launch();
        text(login, R.id.et_username, account);
        text(login, R.id.et_password, password);
        click(login, "onLoginClicked");
        // The login activity finishes only when the server accepts the sign-in.
        waitFor("sign in", login::isFinishing);
        return next(MainActivity.class);
    }

    protected static Activity launch() {
        try {
            // Recorded, so closeScreens destroys it after the test.
            return opened(Start.launch()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The activity the app started last, brought up as the system would. */
    protected static <T extends Activity> T next(Class<T> cls) {
        return screen(cls).get();
    }

    /** As next, for a test that recreates the screen as the system may. */
    protected static <T extends Activity> ActivityController<T> screen(Class<T> cls) {
        // getNextStartedActivity takes the intent off the queue, so each start can be claimed only
        // once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, then the controller is recorded for teardown.
        return opened(Robolectric.buildActivity(cls, intent).setup());
    }

    private static <T extends Activity> ActivityController<T> opened(ActivityController<T> screen) {
        opened.add(screen);
        return screen;
    }

    /** The app's answers in flight arrive and its screens go as the test ends, so none runs into the next test. */
    @After
    public void closeScreens() {
        // Reaches the current-request set of the app's Volley queue through reflection; Api's
        // static reqQueue holds that queue.
        Set<?> inFlight = (Set<?>) field(field(null, Api.class, "reqQueue"), RequestQueue.class, "mCurrentRequests");
        waitFor("answers in flight", () -> {
            // Volley changes this set from its own threads under the set's lock, so it is read
            // under the same lock.
            synchronized (inFlight) {
                return inFlight.isEmpty();
            }
        });
        for (ActivityController<?> screen : opened) {
            try {
                // A screen the test already finished or destroyed throws here; that is ignored so
                // the rest still close.
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
            }
        }
        // Clearing the list keeps the next test from tearing down this test's screens.
        opened.clear();
    }

    /** Hands an activity's result back to the activity that asked for it. */
    protected static void returnResult(Activity from, Activity to) {
        // Takes the caller's pending request so the result matches the intent it started with.
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    protected static TextView text(Activity a, int id, String value) {
        TextView view = (TextView) a.findViewById(id);
        view.setText(value);
        return view;
    }

    protected static String shown(Activity a, int id) {
        return shown(a.getWindow().getDecorView(), id);
    }

    protected static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Fragment content(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.l_content);
    }

    /** Taps a tab; its fragment shows. */
    protected static Fragment tab(MainActivity main, int id, Class<?> fragment) {
        main.findViewById(id).performClick();
        waitFor(fragment.getSimpleName(), () -> fragment.isInstance(content(main)) && content(main).getView() != null);
        return content(main);
    }

    /** The user comes back to this screen once the one over it has closed. */
    protected static void resume(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        // Pausing then resuming runs the onResume work again, as returning to the screen would.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call as utils/Api.java makes it (uid/token in the query, POST fields url-encoded): its data. */
    protected static Object http(boolean post, String action, String[] who, Object... kv) throws Exception {
        StringBuilder q = new StringBuilder();
        // kv holds key/value pairs; values are URL-encoded, keys are not. For example ("account",
        // "138", "pwd", "a b") gives "&account=138&pwd=a+b".
        for (int i = 0; i < kv.length; i += 2) {
            q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
        }
        // Without who the URL ends with "?", and a GET appends the query, which starts with "&".
        String url = System.getProperty("mechcard.server") + action + "?" + (who == null ? "" : "uid=" + who[0] + "&token=" + who[1]);
        HttpURLConnection c = (HttpURLConnection) new URL(post ? url : url + q).openConnection();
        if (post) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // substring(1) drops the leading '&' from the form body.
            c.getOutputStream().write(q.substring(1).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // A non-zero code fails the test, showing the server's msg.
        assertEquals(answer.optString("msg"), 0, answer.optInt("code"));
        return answer.opt("data");
    }

    /** {uid, token} of a new sign-in over HTTP. */
    protected static String[] session(String account) throws Exception {
        // The password is sent as its MD5 hex, so this signs in with the shared test password.
        JSONObject d = (JSONObject) http(true, "signin", null, "account", account, "password", Utils.MD5Hash(PASSWORD, null));
        return new String[]{d.getJSONObject("user").getString("id"), d.getString("token")};
    }

    /** The bytes of a stored image, as the app fetches them. */
    protected static byte[] image(String name) throws Exception {
        try (InputStream in = new URL(System.getProperty("mechcard.server") + "image?file=" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Clicks the view whose android:onClick names this handler. */
    protected static void click(Activity a, String handler) {
        View view = findHandler(a.getWindow().getDecorView(), handler);
        assertNotNull("no view calls " + handler, view);
        view.performClick();
        // Running the looper lets the handler's immediate work show before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findHandler(View view, String handler) {
        Object listener = shadowOf(view).getOnClickListener();
        // A TimedButton makes itself the click listener and keeps the real one in
        // mOnclickListener, so that one is checked instead.
        if (listener instanceof TimedButton) listener = field(listener, TimedButton.class, "mOnclickListener");
        // Only the listener android:onClick builds has mMethodName; for any other, field returns
        // null, which never equals the handler. The search is depth-first and returns the first
        // match in tree order.
        if (listener != null && handler.equals(field(listener, listener.getClass(), "mMethodName"))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findHandler(((ViewGroup) view).getChildAt(i), handler);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Object field(Object o, Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing field gives null rather than an exception.
            return null;
        }
    }

    /** Whether a dialog other than the wait dialog shows. */
    protected static boolean showing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && !(d instanceof CircleProgressDialog));
    }

    /** Row i of a pull-to-refresh list as drawn (past its header). */
    protected static View item(ListView list, int i) {
        // Skips the list's header views; each call asks the adapter for a new row view.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    /** Taps row i of a pull-to-refresh list (past its header). */
    protected static void tap(ListView list, int i) {
        shadowOf(list).performItemClick(list.getHeaderViewsCount() + i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, leaving out the wait dialog. */
    protected static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest so the dialog on top is found, skipping dismissed ones.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && !(d instanceof CircleProgressDialog)) return d;
        }
        throw new AssertionError("no dialog shown");
    }

    /** Taps list items of the last dialog. */
    protected static void pick(int... positions) {
        Dialog d = dialog();
        // Handles both the support and the framework AlertDialog.
        ListView list = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        // Each tap is made in the order given, and the looper runs once after all of them.
        for (int p : positions) shadowOf(list).performItemClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE ...) of the last dialog. */
    protected static void press(int which) {
        Dialog d = dialog();
        // A button index the dialog lacks returns null, and the click then throws.
        Button b = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
