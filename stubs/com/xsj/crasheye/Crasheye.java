// Stand-in for the Crasheye crash-report service's client: records and sends nothing.
package com.xsj.crasheye;

import android.content.Context;
import android.util.Log;

public class Crasheye {
    public static void init(Context context, String appKey) {
        Log.i("Crasheye", "crash reporting stand-in, nothing is sent");
    }
}
