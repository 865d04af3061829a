package melvelix.com.mechcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.melvelix.libs.view.TimedButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import melvelix.com.mechcard.host.Start;
import melvelix.com.mechcard.utils.Config;

/** Jobs 2, 3, 4, 5, 18, 19: sign in and up, reset and change a password, pick an address, a session ended. */
public class AccountJobsTest extends AppTestBase {
    /**
     * NEWMECH must hold no user on the server until a sign-up succeeds. BAD_LOGIN and BAD_PIN are
     * the toast texts waited for after a refused sign-in and a refused PIN.
     */
    static final String NEWMECH = "13900000009", BAD_LOGIN = "账号或密码错误", BAD_PIN = "验证码错误";

    @Test
    public void signInSavesTheUserAndOpensTheRolesTabs() {
        MainActivity main = signIn(DRIVER, PASSWORD);
        assertEquals(101, Config.User.optJSONObject("user").optInt("id"));
        assertEquals(Config.User.toString(), Config.LoadUser().toString()); // user.ason
        // A driver gets the gas tab but no working tab; the mechanic sign-up test checks the
        // reverse.
        assertNotNull(main.findViewById(R.id.rb_tabgas));
        assertNull(main.findViewById(R.id.rb_tabworking));
        waitFor("driver home", () -> content(main) instanceof HomeDriverFragment);
    }

    @Test
    public void signInChecksAccountThenPasswordThenTheServer() {
        LoginActivity login = (LoginActivity) launch();
        // Ten digits, one short of the test accounts' eleven, so the account check fails before
        // the password is looked at.
        text(login, R.id.et_username, "1380000000");
        click(login, "onLoginClicked");
        assertEquals(str(R.string.err_inputphone), error(login, R.id.et_username));
        text(login, R.id.et_username, DRIVER);
        click(login, "onLoginClicked");
        // The password field is still empty, so the check after the account is the password's.
        assertEquals(str(R.string.err_inputpassword), error(login, R.id.et_password));
        // With both fields valid locally, only the server can refuse the wrong password.
        refused(DRIVER, "654321");
    }

    @Test
    public void mechanicSignsUpWithEveryPickerAndThenSignsIn() throws Exception {
        RegisterActivity reg = register();
        text(reg, R.id.et_mobile, NEWMECH);
        // The PIN button is the third child of the PIN field's parent, so this lookup depends on
        // that layout's order.
        TimedButton pinButton = (TimedButton) ((ViewGroup) reg.findViewById(R.id.et_pin).getParent()).getChildAt(2);
        String label = pinButton.getText().toString();
        click(reg, "onSmsCodeClicked");
        assertNotEquals(label, pinButton.getText().toString()); // counting down
        // It stays disabled while counting, so no second SMS can be asked for.
        assertFalse(pinButton.isEnabled());
        waitToast(str(R.string.sms_sended));
        int[] ids = {R.id.et_pin, R.id.et_password, R.id.et_repwd, R.id.et_name, R.id.et_phone,
                R.id.et_bank, R.id.et_bankid, R.id.et_bankname, R.id.et_scope};
        String[] values = {server.lastPin(NEWMECH), "abc123", "abc123", "赵师傅", "021-55550000",
                "中国银行", "6217000011112222", "赵四", "发动机维修"};
        // ids and values pair by index.
        for (int i = 0; i < ids.length; i++) text(reg, ids[i], values[i]);
        chooseAddress(reg);
        trailer(reg);
        click(reg, "onSelectWorkts");
        hours(9, 18);
        fuel(reg);
        vendors(reg);
        photo(reg);
        // All four picker summaries are joined into one string, so a failure shows every one of
        // them at once.
        assertEquals("有拖车|09:00 - 18:00|汽油 柴油|共选择 2 项", shown(reg, R.id.tv_trailer) + "|"
                + shown(reg, R.id.tv_workts) + "|" + shown(reg, R.id.tv_fuel) + "|" + shown(reg, R.id.tv_vendors));
        assertNotNull(((ImageView) reg.findViewById(R.id.iv_image)).getDrawable());

        click(reg, "onSubmitClicked");
        waitToast(str(R.string.rg_succ));
        assertTrue(reg.isFinishing());
        JSONObject u = server.user(NEWMECH);
        // These are the fields the server must store. The 9 and 18 o'clock picks arrive as 900 and
        // 1800, fuel picks 0 and 1 arrive as 6, and the two brands are wrapped in commas. The
        // address is whatever the picker put on screen.
        JSONObject want = new JSONObject().put("type", -1).put("name", "赵师傅").put("mobile", "021-55550000")
                .put("openTs", 900).put("closeTs", 1800).put("trailable", 1).put("fuel", 6).put("vendors", ",大众,本田,")
                .put("address", shown(reg, R.id.tv_address)).put("bankName", "中国银行").put("bankUsername", "赵四")
                .put("bankAccount", "6217000011112222").put("scope", "发动机维修");
        // Compares by toString, so a number need not come back as the same Java type. Each failure
        // names its key.
        for (Iterator<String> k = want.keys(); k.hasNext(); ) {
            String key = k.next();
            assertEquals(key, want.get(key).toString(), u.get(key).toString());
        }
        // The latitude is stored as the fix, while longitude_ holds the fix's longitude after
        // CoordUtil.ll2mc.
        GeoPoint mc = CoordUtil.ll2mc(new LatLng(Start.FIX_LAT, Start.FIX_LNG));
        assertEquals(Start.FIX_LAT, u.getDouble("latitude"), 1e-7);
        assertEquals(mc.getLongitudeE6(), u.getDouble("longitude_"), 1e-3);
        byte[] jpeg = image(u.getString("image"));
        // Reads the first two bytes little-endian: 0xFF then 0xD8 give 0xD8FF, the JPEG start
        // marker.
        assertEquals(0xD8FF, (jpeg[0] & 0xFF) | (jpeg[1] & 0xFF) << 8); // a JPEG

        // The new account signs in with the chosen password and, as a mechanic, gets the working
        // tab.
        MainActivity main = signIn(NEWMECH, "abc123");
        assertNotNull(main.findViewById(R.id.rb_tabworking));
    }

    @Test
    public void signUpChecksEachFieldInTheCodesOrderThenThePin() throws Exception {
        RegisterActivity reg = register();
        // Each refuses submits, expects that field's error and then fills the field. So these
        // lines must follow the order in which the screen checks its fields, or the expected error
        // will not be the one shown.
        refuses(reg, R.id.et_mobile, R.string.err_invalidmobile, NEWMECH);
        // Any well-formed PIN passes the local check; this one fails only at the server, after
        // every other field.
        refuses(reg, R.id.et_pin, R.string.err_invalidpin, "0000"); // never sent
        refuses(reg, R.id.et_password, R.string.err_invalidpassword, "abc123");
        refuses(reg, R.id.et_repwd, R.string.err_invalidpassword, "abc124");
        // Both password fields are now filled but differ, so the check that follows is the match,
        // which toasts instead of marking a field.
        toasts(reg, R.string.err_invalidpassmatch);
        text(reg, R.id.et_repwd, "abc123");
        refuses(reg, R.id.et_name, R.string.rg_errname, "赵师傅");
        refuses(reg, R.id.et_phone, R.string.rg_errphone, "021-55550000");
        toasts(reg, R.string.rg_erraddr);
        chooseAddress(reg);
        toasts(reg, R.string.rg_errtrailer);
        trailer(reg);
        toasts(reg, R.string.rg_errworkts);
        click(reg, "onSelectWorkts");
        Dialog hours = dialog();
        hours(18, 9); // the end must come after the start
        assertEquals(str(R.string.rg_errtimerange), ShadowToast.getTextOfLatestToast());
        // After a bad range the hours dialog stays open so the user can correct it.
        assertTrue(hours.isShowing());
        // A valid range closes the dialog.
        hours(9, 18);
        assertFalse(hours.isShowing());
        toasts(reg, R.string.rg_errfuel);
        fuel(reg);
        toasts(reg, R.string.rg_errvendors);
        vendors(reg);
        toasts(reg, R.string.rg_errlicence);
        photo(reg);
        refuses(reg, R.id.et_bank, R.string.rg_errbank, "中国银行");
        refuses(reg, R.id.et_bankid, R.string.rg_errbankaccount, "6217000011112222");
        refuses(reg, R.id.et_bankname, R.string.rg_errbankname, "赵四");
        click(reg, "onSubmitClicked");
        // Every local check has passed now; the server refuses the PIN, the screen stays open and
        // no user is created.
        waitToast(BAD_PIN);
        assertFalse(reg.isFinishing());
        assertNull(server.user(NEWMECH));
    }

    @Test
    public void cameraAnswerReachesTheSignUpRecreatedMeanwhile() {
        click(launch(), "onRegisterClicked");
        ActivityController<RegisterActivity> screen = screen(RegisterActivity.class);
        screen.get().onContextItemSelected(new RoboMenuItem(1)); // camera
        // The output Uri given to the camera is captured before recreating, to compare against
        // what the new instance shows.
        Uri shot = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Recreating replaces the activity instance, so the new one must still know where the
        // camera wrote. The result shows up as its image view's tag.
        screen.recreate();
        screen.get().onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(shot.getPath(), screen.get().findViewById(R.id.iv_image).getTag());
    }

    @Test // the PIN button as a layout or code makes it
    public void pinButtonTakesItsAttributesAndClicksFromEveryConstructor() {
        ViewGroup root = (ViewGroup) launch().findViewById(android.R.id.content); // its counts end with the screen
        // The attributes are given as a layout would give them; textAfter formats the count, so a
        // count of 5 shows as "5 s".
        TimedButton fromLayout = new TimedButton(root.getContext(), Robolectric.buildAttributeSet().addAttribute(R.attr.count, "5")
                .addAttribute(R.attr.textAfter, "%d s").addAttribute(R.attr.textBefore, "PIN").build());
        root.addView(fromLayout);
        assertEquals("PIN", fromLayout.getText().toString());
        fromLayout.startCount();
        assertEquals("5 s", fromLayout.getText().toString());

        TimedButton fromCode = new TimedButton(root.getContext(), null, 0);
        root.addView(fromCode);
        boolean[] clicked = {false};
        fromCode.setOnClickListener(v -> clicked[0] = true);
        // With auto start, a click starts the count and still calls the listener. With no count
        // attribute, the default countdown text shows.
        fromCode.setAutoStartCount(true).performClick();
        assertTrue(clicked[0]);
        assertEquals("60秒后重新获取", fromCode.getText().toString());
    }

    @Test
    public void resetPasswordWithAPinThenTheNewOneSignsIn() {
        ResetpwdActivity reset = resetScreen();
        text(reset, R.id.et_mobile, DRIVER);
        click(reset, "onSmsCodeClicked");
        waitToast(str(R.string.sms_sended)); // reset=true: a PIN for an existing account
        text(reset, R.id.et_pin, server.lastPin(DRIVER));
        text(reset, R.id.et_password, "654321");
        text(reset, R.id.et_repwd, "654321");
        click(reset, "onSubmitClicked");
        waitToast(str(R.string.repwd_sucess));
        assertTrue(reset.isFinishing());
        // Once reset, the old password is refused and only the new one signs in.
        refused(DRIVER, PASSWORD);
        signIn(DRIVER, "654321");
    }

    @Test
    public void resetPasswordChecksMobileMatchAndPin() {
        ResetpwdActivity reset = resetScreen();
        text(reset, R.id.et_mobile, "1380000000");
        click(reset, "onSmsCodeClicked");
        // The SMS button reports a bad mobile as a toast.
        assertEquals(str(R.string.err_invalidmobile), ShadowToast.getTextOfLatestToast());
        click(reset, "onSubmitClicked");
        // Submit reports the same fault as a field error.
        assertEquals(str(R.string.err_invalidmobile), error(reset, R.id.et_mobile));
        text(reset, R.id.et_mobile, DRIVER);
        text(reset, R.id.et_pin, "0000");
        text(reset, R.id.et_password, "654321");
        text(reset, R.id.et_repwd, "654320");
        // The mismatch is caught locally, before the PIN ever reaches the server.
        toasts(reset, R.string.err_invalidpassmatch);
        text(reset, R.id.et_repwd, "654321");
        click(reset, "onSubmitClicked");
        // The well-formed but unsent PIN is refused by the server, so the screen stays open.
        waitToast(BAD_PIN);
        assertFalse(reset.isFinishing());
    }

    @Test
    public void changePasswordFromTheMeTab() {
        ChangepwdActivity change = changeScreen(signIn(DRIVER, PASSWORD));
        // changeTo always sets 654321 as the new password; only the old one varies.
        changeTo(change, PASSWORD);
        waitToast("修改密码成功,下次登录请使用新密码");
        assertTrue(change.isFinishing());
        refused(DRIVER, PASSWORD);
        signIn(DRIVER, "654321");
    }

    @Test
    public void changePasswordChecksFieldsThenTheOldPassword() {
        ChangepwdActivity change = changeScreen(signIn(MECH, PASSWORD));
        click(change, "onSubmitClicked");
        // With every field empty, the old-password field is checked first.
        assertEquals(str(R.string.err_invalidpassword), error(change, R.id.et_oldpwd));
        changeTo(change, "000000");
        // The fields are valid, so only the server can reject the wrong old password.
        waitToast("原密码错误");
        assertFalse(change.isFinishing());
    }

    @Test
    public void addressPickerReturnsTheEditedAddressAndCoordinates() {
        RegisterActivity reg = register();
        SelectAddrActivity select = address(reg);
        Dialog ask = dialog();
        // The address dialog's content view is the EditText itself.
        EditText input = (EditText) shadowOf((AlertDialog) ask).getView();
        // The field is prefilled with the fix to five decimals, e.g. 北纬31.22500, 东经121.47500,
        // until geocoding supplies text.
        assertEquals(String.format("北纬%.5f, 东经%.5f", Start.FIX_LAT, Start.FIX_LNG), input.getText().toString());
        input.setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        // An empty address sets an error on the field and keeps the dialog open.
        assertEquals(str(R.string.rg_errinputaddr), String.valueOf(input.getError()));
        assertTrue(ask.isShowing());
        input.setText("上海市黄浦区汉口路1号");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(select.isFinishing());
        Intent result = shadowOf(select).getResultIntent();
        // EX_LAT and EX_LNG carry the fix as is; the MC extras carry its ll2mc form, as GeoPoint's
        // E6 values.
        GeoPoint mc = CoordUtil.ll2mc(new LatLng(Start.FIX_LAT, Start.FIX_LNG));
        assertEquals(Start.FIX_LAT, result.getDoubleExtra(SelectAddrActivity.EX_LAT, 0), 1e-9);
        assertEquals(Start.FIX_LNG, result.getDoubleExtra(SelectAddrActivity.EX_LNG, 0), 1e-9);
        assertEquals(mc.getLatitudeE6(), result.getDoubleExtra(SelectAddrActivity.EX_LATMC, 0), 1e-6);
        assertEquals(mc.getLongitudeE6(), result.getDoubleExtra(SelectAddrActivity.EX_LNGMC, 0), 1e-6);
        // Hands the picker's result back to the register screen, which puts the edited text in its
        // address field.
        returnResult(select, reg);
        assertEquals("上海市黄浦区汉口路1号", shown(reg, R.id.tv_address));
    }

    @Test
    public void addressPickerLeftBeforeItsFixLocatesAgainOnReturn() {
        click(register(), "onSelectAddress");
        SelectAddrActivity select = next(SelectAddrActivity.class);
        MapView map = (MapView) select.findViewById(R.id.map);
        Instrumentation screen = InstrumentationRegistry.getInstrumentation();
        // The picker is paused before its first fix can land.
        screen.callActivityOnPause(select);
        // A different fix, so the map's target shows which locating ran.
        Start.setFix(31.23, 121.48);
        screen.callActivityOnResume(select); // locating again, and left at once
        screen.callActivityOnPause(select);
        shadowOf(Looper.getMainLooper()).idle();
        // While paused, running the looper must leave the map on the first fix.
        assertEquals(Start.FIX_LAT, map.getMap().getMapStatus().target.latitude, 0);
        screen.callActivityOnResume(select);
        // Only the next resume brings in the new fix.
        waitFor("the new fix", () -> map.getMap().getMapStatus().target.latitude == 31.23);
    }

    @Test
    public void aSessionEndedElsewhereClearsTheUserAndOpensLogin() throws Exception {
        MainActivity main = signIn(DRIVER, PASSWORD);
        waitFor("driver home", () -> content(main) instanceof HomeDriverFragment);
        session(DRIVER); // the same account signs in on another device
        main.findViewById(R.id.rb_tabme).performClick(); // auth/userinfo with the old token
        waitFor("the kick-out", () -> Config.User == null);
        // The saved user file is deleted along with the in-memory user.
        assertFalse(new File(main.getFilesDir(), Config.USER_FILE).exists());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Login opens in a fresh task that clears the old one; only these two flags are compared.
        assertEquals(flags, open.getFlags() & flags);
        // The login screen is prefilled with the kicked-out account.
        assertEquals(DRIVER, shown(next(LoginActivity.class), R.id.et_username));
    }

    // ---- a user's steps

    private static String error(Activity a, int id) {
        // String.valueOf turns a missing error into "null", so the comparison fails with readable
        // text instead of throwing.
        return String.valueOf(((TextView) a.findViewById(id)).getError());
    }

    /** Submits, expects this error on the field, then fills it. */
    private static void refuses(Activity a, int field, int err, String value) {
        click(a, "onSubmitClicked");
        assertEquals(str(err), error(a, field));
        text(a, field, value);
    }

    private static void toasts(Activity a, int err) {
        click(a, "onSubmitClicked");
        assertEquals(str(err), ShadowToast.getTextOfLatestToast());
    }

    private static void refused(String account, String password) {
        // Each call starts a fresh login activity from the launcher.
        LoginActivity login = (LoginActivity) launch();
        text(login, R.id.et_username, account);
        text(login, R.id.et_password, password);
        click(login, "onLoginClicked");
        waitToast(BAD_LOGIN);
        // A refused sign-in keeps the login screen open.
        assertFalse(login.isFinishing());
    }

    private static RegisterActivity register() {
        click(launch(), "onRegisterClicked");
        return next(RegisterActivity.class);
    }

    private static ResetpwdActivity resetScreen() {
        click(launch(), "onResetPasswordClicked");
        return next(ResetpwdActivity.class);
    }

    private static ChangepwdActivity changeScreen(MainActivity main) {
        // Waits for the first tab's fragment before switching, so the tap is not lost while the
        // home tab is still loading.
        waitFor("home tab", () -> content(main) != null);
        main.findViewById(R.id.rb_tabme).performClick();
        // The fragment's view must exist before its change-password button can be found.
        waitFor("me tab", () -> content(main) instanceof MeFragment && content(main).getView() != null);
        content(main).getView().findViewById(R.id.btn_changepwd).performClick();
        return next(ChangepwdActivity.class);
    }

    private static void changeTo(ChangepwdActivity change, String old) {
        text(change, R.id.et_oldpwd, old);
        text(change, R.id.et_newpwd, "654321");
        text(change, R.id.et_repwd, "654321");
        click(change, "onSubmitClicked");
    }

    /** Opens the picker from the register screen; returns with the geocoded address's dialog shown. */
    private static SelectAddrActivity address(RegisterActivity reg) {
        click(reg, "onSelectAddress");
        SelectAddrActivity select = next(SelectAddrActivity.class);
        MapView map = (MapView) select.findViewById(R.id.map);
        // Waits until the map is centred exactly on the fix values set for the test.
        waitFor("the map on the fix", () -> map.getMap().getMapStatus().target.latitude == Start.FIX_LAT
                && map.getMap().getMapStatus().target.longitude == Start.FIX_LNG);
        // OK leads to the address dialog; the wait below allows for the time it takes to appear.
        select.findViewById(R.id.btn_ok).performClick();
        waitFor("the address dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return select;
    }

    private static void chooseAddress(RegisterActivity reg) {
        SelectAddrActivity select = address(reg);
        // Accepts the prefilled address, which finishes the picker with its result.
        press(DialogInterface.BUTTON_POSITIVE);
        returnResult(select, reg);
    }

    private static void trailer(RegisterActivity reg) {
        click(reg, "onSelectTailer");
        // Picks the second item of the trailer dialog.
        pick(1);
    }

    /** Sets the hours dialog's pickers and presses OK. */
    private static void hours(int start, int end) {
        Dialog d = dialog();
        // Both pickers are set to whole hours, so every range is start:00 to end:00.
        TimePicker from = (TimePicker) d.findViewById(R.id.tp_start), to = (TimePicker) d.findViewById(R.id.tp_end);
        from.setHour(start);
        from.setMinute(0);
        to.setHour(end);
        to.setMinute(0);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void fuel(RegisterActivity reg) {
        click(reg, "onSelectFuel");
        // A multi-choice list: items 0 and 1 are ticked, then the dialog is closed with back
        // rather than a button.
        pick(0, 1);
        dialog().onBackPressed();
    }

    private static void vendors(RegisterActivity reg) {
        click(reg, "onSelectVendors");
        // Waits until a dialog other than the wait dialog shows, since the brands take time to
        // arrive.
        waitFor("the brands", AppTestBase::showing);
        pick(0, 2); // 大众, 本田
        dialog().onBackPressed();
    }

    /** A licence photo from the gallery: a JPEG the test wrote, found through the media provider. */
    private static void photo(RegisterActivity reg) throws Exception {
        // A 640x480 grey bitmap, written as a JPEG into the cache file that Gallery points at.
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GRAY);
        try (OutputStream out = new FileOutputStream(Gallery.file())) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers Gallery under the "media" authority, the one MediaStore's content Uris use, so
        // the app's query on the picked Uri reaches it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        click(reg, "onSelectImageClicked");
        reg.onContextItemSelected(new RoboMenuItem(2)); // imagesource_album
        ShadowActivity.IntentForResult pickIt = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pickIt.intent.getAction());
        // Answers the pick with image 7's content Uri. Gallery ignores the id and always answers
        // with the test's file.
        shadowOf(reg).receiveResult(pickIt.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
    }

    /**
     * Stands in for the media provider; only query does anything. getType always answers
     * image/jpeg.
     */
    public static class Gallery extends ContentProvider {
        static File file() {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "licence.jpg");
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // Each query returns one row with only the DATA column, holding the test file's path,
            // whatever Uri or projection is asked for.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
            c.addRow(new Object[] {file().getPath()});
            return c;
        }
    }
}
