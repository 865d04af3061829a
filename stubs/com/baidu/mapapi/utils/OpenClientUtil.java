// Stand-in for the Baidu map SDK's map-app helper: asks the PackageManager for the Baidu Map app
// (package com.baidu.BaiduMap) and opens its download page in a browser.
package com.baidu.mapapi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class OpenClientUtil {
    private static final String MAP_PACKAGE = "com.baidu.BaiduMap";
    private static final String DOWNLOAD_URL = "http://map.baidu.com/zt/client/index/";

    /** The map app's version code, or 0 when it is not installed. */
    public static int getBaiduMapVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(MAP_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void getLatestBaiduMapApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
