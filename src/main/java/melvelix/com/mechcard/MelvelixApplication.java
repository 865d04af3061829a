/*
 * Runs once at process start. It sets up Crasheye crash reporting, then Config, then Api, then the
 * Baidu map SDK, and turns off MultiPartRequest logging, all before calling the superclass.
 */
package melvelix.com.mechcard;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.melvelix.libs.MultiPartRequest;
import com.xsj.crasheye.Crasheye;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.Config;

public class MelvelixApplication extends Application {
    @Override
    public void onCreate() {
        Crasheye.init(this, "YOUR_CRASHEYE_APP_KEY");
        Config.Init(this);
        Api.Init(this);
        SDKInitializer.initialize(getApplicationContext());
        MultiPartRequest.LOG_ENABLED = false;
        super.onCreate();
    }
}
