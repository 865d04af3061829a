package melvelix.com.mechcard.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/**
 * The app's host here: starts the backend stand-in, points the app at it, sets the device's fix,
 * then launches the app in Robolectric through the manifest's launcher intent and prints what the
 * screen shows (each view's id and text, in tree order).
 */
public class Start {
    /**
     * The device's fix for every run. The tests compare map targets, the address dialog text and
     * saved coordinates against these same constants.
     */
    public static final double FIX_LAT = 31.2250, FIX_LNG = 121.4750;

    public static void main(String[] args) {
        // The URL below is built from port(), not from the argument, so the app and the tests use
        // the port the server actually has.
        BackendServer server = BackendServer.start(0);
        // Set before the tests run. Tests' http() and image() also build their URLs from this
        // property.
        System.setProperty("mechcard.server", "http://127.0.0.1:" + server.port() + "/");
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exit status is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Sets the device's last known GPS fix, which the location stand-in reports. */
    public static void setFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        Context app = RuntimeEnvironment.getApplication();
        // Only the GPS provider gets this fix. A later call replaces it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The launcher's activity, started as the launcher starts it. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // AppCompat 23's TintResources inflate framework drawables through the system class loader, which
        // here is not Robolectric's: a ProgressBar (the pull-to-refresh header's) made once on the app's own
        // resources caches its drawable's class for them.
        new ProgressBar(app, null, android.R.attr.progressBarStyleSmall);
        // Goes through the manifest's launcher entry. The intent is null if no activity is marked
        // as launcher, and the next line then throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Depth-first over visible views only: a view that is not VISIBLE hides its whole subtree. A
     * view is printed only with a resource id name or text; text without a name goes under the
     * class's simple name.
     */
    public static void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Ids made in code have no resource entry, so the lookup can throw; safeName then gives ""
        // and the view counts as unnamed.
        String id = view.getId() == View.NO_ID ? "" : safeName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            out.append(indent).append(id.isEmpty() ? view.getClass().getSimpleName() : id)
                    .append(text.isEmpty() ? "" : ": " + text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ", out);
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void start() throws Exception {
            setFix(FIX_LAT, FIX_LNG);
            Activity activity = launch().get();
            // Runs what the launch posted to the main looper, so the first screen is complete
            // before it is printed.
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder out = new StringBuilder();
            print(activity.getWindow().getDecorView(), "", out);
            System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + out);
        }
    }
}
