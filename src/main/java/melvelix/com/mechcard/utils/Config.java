/*
 * Holds app-wide static state: the server base URL (overridable with the mechcard.server system
 * property), version and device details, and the signed-in user as a JSON object saved to a
 * private file. Init must run first, since LoadInfo, SaveInfo and Exit all use APP_CONTEXT and
 * Init itself loads the saved user. File errors are swallowed: a missing or unreadable file loads
 * as null, and a failed save is silent.
 */
package melvelix.com.mechcard.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.melvelix.libs.Updater;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class Config {
    public final static String SERVER_URL = System.getProperty("mechcard.server", "https://www.service.example/");

    // app info
    public static String APP_VERSION = "";
    public static int APP_VERCODE = 0;
    // 应用上下文
    public static Context APP_CONTEXT;

    public static String DEVICE_ID = "";
    public static String DEVICE_MODEL = Build.MODEL;
    public static String OS_VERSION = Integer.toString(Build.VERSION.SDK_INT); // from SDK
    public static String LANGUAGE;

    // 用户信息
    public static JSONObject User = null;

    public static void Init(Context context) {
        APP_CONTEXT = context.getApplicationContext();

        Updater.UPDATE_SERVERURL = SERVER_URL + "update";

        // 应用版本和版本号
        try {
            // The version fields keep their defaults if the package lookup throws.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            APP_VERSION = pi.versionName;
            APP_VERCODE = pi.versionCode;
        } catch (Exception e) {
        }
        // 设备信息
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the telephony device identifier, which needs the phone-state permission.
        DEVICE_ID = tm.getDeviceId();
        User = LoadUser();
    }

    public final static String USER_FILE = "user.ason";

    public static JSONObject LoadUser() {
        return LoadInfo(USER_FILE);
    }

    public static void SaveUser(JSONObject user) {
        // The in-memory user changes even when the write fails. null clears memory but leaves the
        // file in place, unlike Exit.
        User = user;
        if (user != null) {
            try {
                SaveInfo(user.toString().getBytes("UTF-8"), USER_FILE);
            } catch (Exception e) {
            }
        }
    }

    public static JSONObject LoadInfo(String filename) {
        JSONObject user = null;
        try {
            FileInputStream fis = APP_CONTEXT.openFileInput(filename);
            // Reads the whole file in one read and parses it as UTF-8 JSON; any exception returns
            // null.
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            user = new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
        }
        return user;
    }

    public static void SaveInfo(byte[] data, String filename) {
        FileOutputStream fos = null;
        try {
            fos = APP_CONTEXT.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(data);
        } catch (Exception e) {
        } finally {
            if (fos != null) try {fos.close();} catch (Exception e) {}
        }
    }

    public static void Exit() {
        // Deleting the file and clearing User makes IsLogined false, and the next app start loads
        // no user.
        APP_CONTEXT.deleteFile(USER_FILE);
        User = null;
    }
}
