/*
 * Robolectric tests that drive the app as a signed-in driver: switching tabs, centring the home
 * map on the device fix, placing and cancelling orders, looking up fault codes, paging gas
 * stations and editing the profile. Each test signs in through the base class and acts on views or
 * calls screen handlers by name. It then waits with waitFor or waitToast for asynchronous answers
 * before asserting on what is shown or on what the test server stored. Orders and accounts the app
 * does not create itself are made over HTTP with a session. The private helpers at the end bundle
 * the recurring waits, so each step starts only once the screen it needs has loaded.
 */
package melvelix.com.mechcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;


import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvelix.libs.view.TitleBar;

import java.time.LocalDate;
import java.time.Period;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import melvelix.com.mechcard.host.Start;
import melvelix.com.mechcard.utils.Config;

/** Jobs 6 to 13: the driver's tabs, home map, orders, fault codes, gas stations and profile. */
public class DriverJobsTest extends AppTestBase {

    @Test
    public void tabsAndHomeMap() {
        MainActivity main = home();
        // A driver's tab bar has no working tab, so the lookup for that radio button returns null.
        assertNull(main.findViewById(R.id.rb_tabworking));
        // The home map must first centre on the start fix; onFix compares the target with == to
        // the very values the fix was set to.
        onFix(content(main), Start.FIX_LAT, Start.FIX_LNG);
        // tab() clicks a radio button and checks the class of the fragment shown; coming back to
        // home at the end must centre the map on the same fix again.
        tab(main, R.id.rb_tabcode, CodeFragment.class);
        tab(main, R.id.rb_tabgas, GasFragment.class);
        tab(main, R.id.rb_tabme, MeFragment.class);
        Fragment home = onFix(tab(main, R.id.rb_tabhome_driver, HomeDriverFragment.class), Start.FIX_LAT, Start.FIX_LNG);

        Start.setFix(31.24, 121.49); // the device moved: locate again
        // The title bar's right button asks for a location again, so the map follows the fix just
        // moved.
        right(home).performClick();
        onFix(home, 31.24, 121.49);

        // The start button hands the current point to the new-order screen twice: as a LatLng, and
        // as Mercator coordinates from CoordUtil.ll2mc stored as doubles.
        home.getView().findViewById(R.id.btn_start).performClick();
        Intent start = next(NewOrderingActivity.class).getIntent();
        LatLng at = start.getParcelableExtra("ex_latlng");
        // Concatenating the two doubles checks them exactly, so the point must arrive as the moved
        // fix with no rounding.
        assertEquals("31.24,121.49", at.latitude + "," + at.longitude);
        GeoPoint mc = CoordUtil.ll2mc(at);
        // A delta of 0 demands equality; the default 0 from getDoubleExtra would pass only if the
        // Mercator value itself were 0.
        assertEquals(mc.getLatitudeE6(), start.getDoubleExtra("ex_latm", 0), 0);
        assertEquals(mc.getLongitudeE6(), start.getDoubleExtra("ex_lngm", 0), 0);
    }

    @Test
    public void newOrderShowsOnHome() throws Exception {
        MainActivity main = home();
        NewOrderingActivity no = newOrder(main);
        // The mobile field comes prefilled with the signed-in driver's number.
        assertEquals(DRIVER, shown(no, R.id.et_mobile));
        // Before any place is picked, the address text is built from the start fix as latitude and
        // longitude with five decimals.
        waitFor("geocoded address", () -> shown(no, R.id.tv_address).equals("北纬31.22500, 东经121.47500"));
        // Handlers are invoked by name, as a layout onClick would; the car list comes only after
        // the server answers, hence pickShown rather than pick.
        click(no, "onSelectCar");
        pickShown(1);
        assertEquals("沪B67890", shown(no, R.id.tv_carno));

        // Moving the fix before opening the picker lets the test tell the picked place apart from
        // the start place.
        Start.setFix(31.23, 121.48);
        click(no, "onSelectAddress");
        SelectAddrActivity sa = next(SelectAddrActivity.class);
        // Pressing OK before the map centres on the new fix would confirm a different point.
        waitFor("map on fix", () -> ((MapView) sa.findViewById(R.id.map)).getMap().getMapStatus().target.latitude == 31.23);
        sa.findViewById(R.id.btn_ok).performClick();
        // The address dialog's view is the EditText itself, so its text becomes the address.
        waitFor("address dialog", DriverJobsTest::showing);
        ((EditText) shadowOf((AlertDialog) dialog()).getView()).setText("福州路1号");
        press(DialogInterface.BUTTON_POSITIVE);
        // returnResult delivers the picker's result to the order screen, which shows the typed
        // address.
        returnResult(sa, no);
        assertEquals("福州路1号", shown(no, R.id.tv_address));

        click(no, "onSelectTailer");
        // The trailer dialog is picked at once, without waiting for a server answer.
        pick(1);
        text(no, R.id.et_errcode, "P0300");
        text(no, R.id.et_comment, "发动机抖动");
        // A complete form gives the success toast and finishes the screen.
        click(no, "onSubmitClicked");
        waitToast(str(R.string.co_succ));
        assertTrue(no.isFinishing());
        JSONObject placed = server.order(3); // the picked place goes out with its own Mercator pair
        // The expected pair is recomputed from the picked point, not the start fix; the 0.01 delta
        // only absorbs floating noise.
        GeoPoint mc = CoordUtil.ll2mc(new LatLng(31.23, 121.48));
        assertEquals(mc.getLatitudeE6(), placed.getDouble("latitude_"), 0.01);
        assertEquals(mc.getLongitudeE6(), placed.getDouble("longitude_"), 0.01);

        // Resuming main reloads the home tab, which now shows the active order in place of the
        // map.
        resume(main);
        View order = waitOrder(main).getView();
        assertEquals(str(R.string.od_car_no, "沪B67890"), shown(order, R.id.tv_car_no));
        assertEquals(str(R.string.od_car_address, "福州路1号"), shown(order, R.id.tv_car_address));
        assertEquals(str(R.string.od_order_trailer, "需要拖车"), shown(order, R.id.tv_order_trailer));
        assertEquals(str(R.string.od_order_status, "待接单"), shown(order, R.id.tv_order_status));
    }

    @Test
    public void newOrderChecksInCodeOrder() {
        // With nothing chosen, each submit stops at the first failing check: car, then trailer,
        // then comment.
        NewOrderingActivity no = newOrder(home());
        click(no, "onSubmitClicked");
        waitToast(str(R.string.co_errcarno));
        click(no, "onSelectCar");
        pickShown(0);
        click(no, "onSubmitClicked");
        waitToast(str(R.string.co_errtailer));
        click(no, "onSelectTailer");
        pick(0);
        click(no, "onSubmitClicked");
        // A missing comment shows up as an EditText error, not as a toast.
        assertEquals(str(R.string.co_errcomment), ((EditText) no.findViewById(R.id.et_comment)).getError().toString());
        // No submit got past the checks, so the screen stays open.
        assertFalse(no.isFinishing());
    }

    @Test
    public void activeOrderCancelled() throws Exception {
        // The order is placed before the app signs in, as driverOrder requires.
        driverOrder();
        MainActivity main = signIn(DRIVER, PASSWORD);
        Fragment order = waitOrder(main);
        // On a waiting order the title bar's right button reads as the cancel action.
        assertEquals(str(R.string.title_home_driver_order), shown(order.getView(), R.id.titlebar_title));
        assertEquals(str(R.string.hd_cancelorder), right(order).getText().toString());

        right(order).performClick();
        // The cancel button first asks for confirmation; the positive button sends the cancel.
        assertEquals(str(R.string.hd_canceldlg_title), shadowOf((AlertDialog) dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        waitToast(str(R.string.hd_cancel_succ));
        // After a successful cancel the home tab goes back to the plain map fragment.
        waitFor("plain home", () -> content(main) instanceof HomeDriverFragment);
    }

    @Test
    public void cancelOnlyWhileStatus1() throws Exception {
        int id = driverOrder();
        MainActivity main = signIn(DRIVER, PASSWORD);
        Fragment order = waitOrder(main);
        // While the order waits for a mechanic, the cancel button is visible.
        assertEquals(View.VISIBLE, right(order).getVisibility());

        http(false, "auth/ordersaccept", session(MECH), "oid", id, "accept", true); // the mechanic takes it: status 2
        // Resuming reloads the order; once its status text shows it accepted, the cancel button
        // must be gone.
        resume(main);
        waitFor("order reloaded", () -> shown(order.getView(), R.id.tv_order_status).equals(str(R.string.od_order_status, "已接单，待检测")));
        assertEquals(View.GONE, right(order).getVisibility());
    }

    @Test
    public void faultCodes() {
        Fragment code = tab(home(), R.id.rb_tabcode, CodeFragment.class);
        // result is the container made visible only when a code is found.
        View v = code.getView(), result = v.findViewById(R.id.l_content);
        ((EditText) v.findViewById(R.id.et_code)).setText("P0300");
        v.findViewById(R.id.btn_submit).performClick();
        // A known code fills in the code, its description and the start of the solution.
        waitFor("result", () -> result.getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.code_code, "P0300"), shown(v, R.id.tv_code));
        assertEquals("检测到随机/多缸失火", shown(v, R.id.tv_desc));
        assertTrue(shown(v, R.id.tv_solution).startsWith("检查火花塞"));

        ((EditText) v.findViewById(R.id.et_code)).setText("P9999");
        v.findViewById(R.id.btn_submit).performClick();
        // An unknown code gives a toast and leaves the result container invisible, not gone.
        waitToast("未找到该故障码");
        assertEquals(View.INVISIBLE, result.getVisibility());
    }

    @Test
    public void faultCodeAnswerToATabLeftMeanwhile() {
        MainActivity main = home();
        View v = tab(main, R.id.rb_tabcode, CodeFragment.class).getView();
        ((EditText) v.findViewById(R.id.et_code)).setText("P0300");
        v.findViewById(R.id.btn_submit).performClick();
        // executePendingTransactions applies the tab switch at once, so the code answer arrives
        // after the code fragment has left.
        main.findViewById(R.id.rb_tabgas).performClick(); // left before the answer, which comes to a detached fragment
        main.getSupportFragmentManager().executePendingTransactions();
        // Loading the gas tab's first page afterwards shows the late answer did not stop the app.
        gas(main);
    }

    @Test
    public void gasStations() {
        MainActivity main = home();
        PullToRefreshListView list = gas(main);
        ListView lv = list.getRefreshableView();
        // ids() reads each row's JSON id, so this checks the page's size and order without
        // touching row views.
        assertArrayEquals(new int[] {1, 9, 11, 5, 2, 3, 10, 7, 6, 8}, ids(lv));
        assertEquals("中石化人民广场加油站", row(lv, 0, R.id.tv_name));
        assertEquals("汽油,柴油", row(lv, 0, R.id.tv_type));
        assertEquals("上海市黄浦区西藏中路18号", row(lv, 0, R.id.tv_address));
        assertEquals("汽油", row(lv, 1, R.id.tv_type));
        // After a full first page of 10, both pull directions are allowed.
        assertEquals(Mode.BOTH, list.getMode());

        ((GasFragment) content(main)).onPullUpToRefresh(list); // as the pull does
        // The second page brings only 2 rows, 12 in all.
        waitFor("second page", () -> count(lv) == 12);
        assertArrayEquals(new int[] {1, 9, 11, 5, 2, 3, 10, 7, 6, 8, 12, 4}, ids(lv));
        // After that short page only pull-down stays allowed.
        assertEquals(Mode.PULL_FROM_START, list.getMode());

        // no map app: offers to get it
        tap(lv, 0);
        // Without the map app installed, tapping a station offers to get it.
        assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString().contains("百度地图"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the offer opens an http link with ACTION_VIEW.
        Intent get = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, get.getAction());
        assertTrue(get.getDataString().startsWith("http"));

        // Installing a package with this name lets the app find the map app, so the next tap opens
        // it directly with the station's coordinates at six decimals.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.baidu.BaiduMap";
        app.versionCode = 800;
        shadowOf(main.getPackageManager()).installPackage(app);
        tap(lv, 0);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", open.getPackage());
        assertTrue(open.getDataString().contains("location=31.231000,121.474000"));
    }

    @Test
    public void gasDistanceText() {
        MainActivity main = home();
        PullToRefreshListView list = gas(main);
        ListView lv = list.getRefreshableView();
        // Under 1000 m the distance shows metres with two decimals; from 1000 m on it shows
        // kilometres with two decimals, so about 1230 m reads 1.23km.
        assertEquals("673.91米", row(lv, 0, R.id.tv_distance));
        assertEquals("1.23km", row(lv, 1, R.id.tv_distance));

        Start.setFix(31.231, 121.474); // on station 1, then a pull-down
        ((GasFragment) content(main)).onPullDownToRefresh(list);
        // Within 100 m the text is <100米; requiring 10 rows again shows that a pull-down replaces
        // the list rather than appending.
        waitFor("reloaded", () -> count(lv) == 10 && row(lv, 0, R.id.tv_distance).equals("<100米"));
        assertEquals("1.78km", row(lv, 1, R.id.tv_distance));
    }

    @Test
    public void meTabAndLogout() {
        MainActivity main = home();
        Fragment me = tab(main, R.id.rb_tabme, MeFragment.class);
        View v = me.getView();
        // The profile arrives asynchronously; an empty name means it has not loaded yet.
        waitFor("profile", () -> !shown(v, R.id.tv_name).isEmpty());
        assertEquals(str(R.string.me_lab_name, "李明"), shown(v, R.id.tv_name));
        assertEquals(str(R.string.me_lab_phone, DRIVER), shown(v, R.id.tv_phone));
        assertEquals(str(R.string.me_lab_sex, "男"), shown(v, R.id.tv_sex));
        // Expected ages are whole years counted to today by years(), so the assertions hold
        // whatever day the test runs.
        assertEquals(str(R.string.me_lab_age, years(LocalDate.of(1985, 6, 12))), shown(v, R.id.tv_age));
        assertEquals(str(R.string.me_lab_driveage, years(LocalDate.of(2008, 3, 1))), shown(v, R.id.tv_driveage));
        assertEquals(str(R.string.me_lab_carno, "沪A12345"), shown(v, R.id.tv_carno));

        right(me).performClick();
        ProfileDriverActivity pd = next(ProfileDriverActivity.class);
        // The editor shows the stored birthday as yyyy-MM-dd.
        assertEquals("1985-06-12", shown(pd, R.id.tv_birthday));

        v.findViewById(R.id.btn_logout).performClick();
        // Logging out clears Config.User, finishes main and opens the login screen.
        assertNull(Config.User);
        assertTrue(main.isFinishing());
        next(LoginActivity.class);
    }

    @Test
    public void editProfile() throws Exception {
        MainActivity main = home();
        ProfileDriverActivity pd = editor(main);
        text(pd, R.id.et_name, "李小明");
        click(pd, "onSelectSex");
        pick(1);
        LocalDate birth = LocalDate.now().minusYears(30).plusDays(1); // the 30th birthday is tomorrow
        click(pd, "onSelectDate");
        ((DatePicker) dialog().findViewById(R.id.datepicker)).updateDate(birth.getYear(), birth.getMonthValue() - 1, birth.getDayOfMonth());
        press(DialogInterface.BUTTON_POSITIVE);
        ((View) pd.findViewById(R.id.tv_drivedate).getParent()).performClick(); // the driving-since row
        ((DatePicker) dialog().findViewById(R.id.datepicker)).updateDate(2010, 2, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2010-03-05", shown(pd, R.id.tv_drivedate)); // shown as yyyy-MM-dd, as loaded
        click(pd, "onSelectCar");
        pickShown(1);
        click(pd, "onSelectImage");
        pd.onContextItemSelected(new RoboMenuItem(2)); // gallery
        // answer() checks each request's action: the gallery pick comes first, then a crop whose
        // result carries a 360 by 360 bitmap under data.
        answer(pd, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        answer(pd, "com.android.camera.action.CROP", new Intent().putExtra("data", Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888)));
        click(pd, "onSubmitClicked");
        waitToast(str(R.string.pd_savesucc));
        // A successful save toasts and closes the editor.
        assertTrue(pd.isFinishing());

        JSONObject u = server.user(DRIVER);
        assertEquals("李小明", u.getString("name"));
        assertEquals(1, u.getInt("sex"));
        // The server holds dates as yyyyMMdd integers: year * 10000 + month * 100 + day, so 2010,
        // 3, 5 gives 20100305.
        assertEquals(birth.getYear() * 10000 + birth.getMonthValue() * 100 + birth.getDayOfMonth(), u.getInt("birthday"));
        assertEquals(20100305, u.getInt("driveDate"));
        // The car at picker position 1 is saved as carId 2.
        assertEquals(2, u.getInt("carId"));
        // image() turns the stored image field back into bytes.
        byte[] jpeg = image(u.getString("image"));
        assertEquals("ffd8", String.format("%02x%02x", jpeg[0], jpeg[1])); // the new head photo, a JPEG

        resume(main);
        View v = content(main).getView();
        waitFor("me tab reloaded", () -> shown(v, R.id.tv_name).equals(str(R.string.me_lab_name, "李小明")));
        assertEquals(str(R.string.me_lab_sex, "女"), shown(v, R.id.tv_sex));
        // Because the 30th birthday is tomorrow, the age still reads 29.
        assertEquals(str(R.string.me_lab_age, 29), shown(v, R.id.tv_age));
        assertEquals(str(R.string.me_lab_carno, "沪B67890"), shown(v, R.id.tv_carno));
    }

    @Test // 13800000003 has no car, nor has his order
    public void driverWithoutCarOpensHisOrdersMapMeTabAndProfile() {
        MainActivity main = signIn("13800000003", PASSWORD);
        // Tapping the order's address tries to open the map app.
        waitOrder(main).getView().findViewById(R.id.tv_car_address).performClick();
        assertTrue(showing()); // the map app is not installed: the offer to get it
        dialog().dismiss();
        // The car field shows its placeholder when the driver has no car.
        assertEquals("请选择", shown(editor(main), R.id.tv_carno));
    }

    @Test
    public void cameraAnswerReachesTheProfileRecreatedMeanwhile() {
        ActivityController<ProfileDriverActivity> screen = editorScreen(home());
        screen.get().onContextItemSelected(new RoboMenuItem(1)); // camera
        // The camera request names the output file in EXTRA_OUTPUT.
        Intent shot = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // Recreation builds a fresh activity; the crop below must still point at the camera's
        // file.
        screen.recreate();
        // The camera result carries no data Intent, so the crop's input can only come from the Uri
        // kept across recreation.
        screen.get().onActivityResult(1, Activity.RESULT_OK, null);
        Intent crop = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
    }

    @Test
    public void profileChecksAndUnchangedMobileSentAsNull() throws Exception {
        // another account lists the driver's number: sending it would be refused
        http(false, "pin", null, "mobile", "13700000000", "reset", false);
        // The second account signs up with the PIN the server last sent it and gives the driver's
        // number as its own mobile.
        http(true, "signup", null, "account", "13700000000", "password", "x", "name", "x", "mobile", DRIVER, "pin", server.lastPin("13700000000"));
        ProfileDriverActivity pd = editor(home());
        // The name is checked before the phone; each empty field stops the submit with its own
        // toast.
        text(pd, R.id.et_name, "");
        click(pd, "onSubmitClicked");
        waitToast(str(R.string.pd_errname));
        text(pd, R.id.et_name, "李明明");
        text(pd, R.id.et_phone, "");
        click(pd, "onSubmitClicked");
        waitToast(str(R.string.pd_errphone));
        // Putting the unchanged number back lets the save succeed; per the test name, it goes out
        // as null.
        text(pd, R.id.et_phone, DRIVER);
        click(pd, "onSubmitClicked");
        waitToast(str(R.string.pd_savesucc));

        JSONObject u = server.user(DRIVER);
        assertEquals("李明明", u.getString("name"));
        assertEquals(DRIVER, u.getString("mobile"));
        assertEquals(19850612, u.getInt("birthday")); // as are the fields not touched
    }

    // ---- helpers

    private static Fragment onFix(Fragment home, double lat, double lng) {
        // Polls until the map's target equals lat and lng exactly, then returns the fragment so
        // calls can chain.
        waitFor("map on " + lat + "," + lng, () -> {
            LatLng c = ((MapView) home.getView().findViewById(R.id.map)).getMap().getMapStatus().target;
            return c.latitude == lat && c.longitude == lng;
        });
        return home;
    }

    private static Button right(Fragment f) {
        // The right-hand button of the TitleBar in a fragment's view.
        return ((TitleBar) f.getView().findViewById(R.id.titleBar)).getRightButton();
    }

    /** Signed in as the driver, once the home tab has settled (its answer would replace a tab tapped sooner). */
    private static MainActivity home() {
        MainActivity main = signIn(DRIVER, PASSWORD);
        waitFor("home", () -> content(main) instanceof HomeDriverFragment);
        return main;
    }

    private static NewOrderingActivity newOrder(MainActivity main) {
        // Waits for the home map to centre on the start fix before pressing start, then for the
        // driver's info on the new screen, so later checks see filled fields.
        onFix(content(main), Start.FIX_LAT, Start.FIX_LNG).getView().findViewById(R.id.btn_start).performClick();
        NewOrderingActivity no = next(NewOrderingActivity.class);
        waitFor("userinfo", () -> shown(no, R.id.tv_driver).equals("李明"));
        return no;
    }

    private static Fragment waitOrder(MainActivity main) {
        // This needs both the order fragment and a visible right button; an order past waiting
        // hides that button, as cancelOnlyWhileStatus1 shows.
        waitFor("active order", () -> content(main) instanceof OrderDetailFragment && right(content(main)).getVisibility() == View.VISIBLE);
        return content(main);
    }

    private static ProfileDriverActivity editor(MainActivity main) {
        return editorScreen(main).get();
    }

    private static ActivityController<ProfileDriverActivity> editorScreen(MainActivity main) {
        // Waits for the me tab's name before pressing the right button; the controller is returned
        // so a test can recreate the editor.
        Fragment me = tab(main, R.id.rb_tabme, MeFragment.class);
        waitFor("profile", () -> !shown(me.getView(), R.id.tv_name).isEmpty());
        right(me).performClick();
        return screen(ProfileDriverActivity.class);
    }

    /** Answers the request the activity made last, which must be for this action. */
    private static void answer(Activity a, String action, Intent result) {
        // receiveResult needs the very request Intent, which is why it is read from the shadow
        // first.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** Picks from a dialog that comes once an answer arrives. */
    private static void pickShown(int position) {
        waitFor("dialog", DriverJobsTest::showing);
        pick(position);
    }

    private static PullToRefreshListView gas(MainActivity main) {
        PullToRefreshListView list = (PullToRefreshListView) tab(main, R.id.rb_tabgas, GasFragment.class).getView().findViewById(R.id.list);
        // The first page is complete at 10 rows.
        waitFor("first page", () -> count(list.getRefreshableView()) == 10);
        return list;
    }

    private static int count(ListView lv) {
        // getCount includes header and footer rows; for example 12 in all with one header and one
        // footer leaves 10 data rows.
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static int[] ids(ListView lv) {
        int[] ids = new int[count(lv)];
        // Positions are shifted by the header count, so index 0 is the first data row.
        for (int i = 0; i < ids.length; i++) ids[i] = ((JSONObject) lv.getItemAtPosition(i + lv.getHeaderViewsCount())).optInt("id");
        return ids;
    }

    private static String row(ListView lv, int i, int id) {
        return shown(item(lv, i), id);
    }

    private static int years(LocalDate from) {
        // Whole years from the date to today, as Period.between counts them.
        return Period.between(from, LocalDate.now()).getYears();
    }

    /** The driver's order made over HTTP (before the app signs in: a sign-in ends older tokens). */
    private static int driverOrder() throws Exception {
        // Posts the order with the driver's session and returns the id the server gave it.
        return ((JSONObject) http(true, "auth/neworder", session(DRIVER), "carId", 1, "mobile", DRIVER,
                "latitude", 31.2, "longitude", 121.4, "address", "a", "errordesc", "b", "trailer", 0)).getInt("id");
    }

}
