/*
 * Robolectric tests run as mechanics: the tab set, the home list of offered orders and its
 * distance texts, accepting or declining, a working order's detail with its repair bill, dial and
 * map actions, and editing the mechanic profile. Drivers' orders and extra mechanic accounts are
 * created over HTTP before the app signs in, so each signed-in list already holds them. Helpers
 * wait for the list adapter, the loaded detail screen or the me tab before tests assert.
 * server.user reads back what a save stored. Orders are placed at the seeded mechanic's point,
 * which puts them within 100 m of him.
 */
package melvelix.com.mechcard;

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
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;


import com.baidu.mapapi.map.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvelix.libs.Utils;
import com.melvelix.libs.view.TitleBar;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import melvelix.com.mechcard.host.Start;
import melvelix.com.mechcard.utils.Api;

/** Jobs 6, 12 (mechanic), 14, 15, 16, 17; drivers place orders over HTTP. */
public class MechJobsTest extends AppTestBase {
    /**
     * Two further mechanic numbers that some tests sign up, and the address every order() carries.
     */
    static final String MECH2 = "13900000002", MECH3 = "13900000003", ADDR = "西藏中路100号门口";
    static final double MLAT = 31.2304, MLNG = 121.4737; // the seeded mechanic's place

    @Test
    public void mechanicTabsShowTheirFragments() {
        MainActivity main = signIn(MECH, PASSWORD);
        // Mechanics have no gas tab and start on the mechanic home.
        assertNull(main.findViewById(R.id.rb_tabgas));
        assertTrue(content(main) instanceof HomeMechFragment);
        tab(main, R.id.rb_tabworking, WorkingFragment.class);
        tab(main, R.id.rb_tabcode, CodeFragment.class);
        tab(main, R.id.rb_tabme, MeFragment.class);
        tab(main, R.id.rb_tabhome_mech, HomeMechFragment.class);
    }

    @Test
    public void placedOrderShowsOnHomeAndOpensWithActions() throws Exception {
        // createts is in seconds; it is multiplied by 1000 below to build a Date.
        long ts = order(MLAT, MLNG).getLong("createts");
        ListView list = list(signIn(MECH, PASSWORD), 2); // the new order, then seed order 1
        View item = item(list, 0);
        assertEquals("沪A12345", shown(item, R.id.tv_name));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ts * 1000)), shown(item, R.id.tv_ts));
        assertEquals(ADDR, shown(item, R.id.tv_address));
        // The order lies at the mechanic's own point, so the distance reads <100米.
        assertEquals("<100米", shown(item, R.id.tv_distance));

        tap(list, 0);
        OrderDetailActivity detail = detail();
        // An order still on offer shows the accept and decline actions.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.l_action).getVisibility());
        assertEquals(str(R.string.od_car_no, "沪A12345"), shown(detail, R.id.tv_car_no));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void acceptedOrderIsHisDriverSeesHimOthersSeeItGone() throws Exception {
        // A second mechanic at the same point is offered the same order.
        signUp(MECH2, MLAT, MLNG);
        order(MLAT, MLNG);
        tap(list(signIn(MECH, PASSWORD), 2), 0);
        OrderDetailActivity detail = detail();
        detail.findViewById(R.id.btn_accept).performClick();
        waitToast("接单成功"); // the server's message
        assertTrue(detail.isFinishing());

        // The driver now sees the order at status 2, with the mechanic's block shown.
        MainActivity driver = driverOrder(2);
        assertEquals(View.VISIBLE, driver.findViewById(R.id.l_mech).getVisibility());
        assertEquals(str(R.string.od_mech_name, "张师傅"), shown(driver, R.id.tv_mech_name));

        ListView list = list(signIn(MECH2, PASSWORD), 1);
        // For the other mechanic the taken order shows the accept-fail text in place of a
        // distance; tapping it only toasts and starts no activity.
        assertEquals(str(R.string.hm_acceptfail), shown(item(list, 0), R.id.tv_distance));
        tap(list, 0);
        waitToast(str(R.string.hm_ordergone));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void declineClosesHisOfferOnly() throws Exception {
        order(MLAT, MLNG);
        MainActivity main = signIn(MECH, PASSWORD);
        tap(list(main, 2), 0);
        OrderDetailActivity detail = detail();
        detail.findViewById(R.id.btn_decline).performClick();
        waitToast("已拒绝");
        assertTrue(detail.isFinishing());

        resume(main);
        ListView list = list(main, 2);
        // After a resume the declined order stays listed but shows the accept-fail text.
        waitFor("closed", () -> shown(item(list, 0), R.id.tv_distance).equals(str(R.string.hm_acceptfail)));
        assertEquals(View.GONE, driverOrder(1).findViewById(R.id.l_mech).getVisibility()); // still waiting
    }

    @Test
    public void workingOrderDetailRepairTotalDialAndMap() {
        // With the map package installed, tapping the address opens the map app directly.
        PackageInfo map = new PackageInfo();
        map.packageName = "com.baidu.BaiduMap";
        map.versionCode = 900;
        shadowOf(app().getPackageManager()).installPackage(map);
        MainActivity main = signIn(MECH, PASSWORD);
        tab(main, R.id.rb_tabworking, WorkingFragment.class);
        ListView list = list(main, 1);
        // The 1000L keeps the product in long: 1767232800 * 1000 is beyond int range.
        String number = new SimpleDateFormat("yyMMdd").format(new Date(1767232800 * 1000L)) + "000001"; // seeded createts, id 1
        assertEquals(number + " [沪B67890]", shown(item(list, 0), R.id.tv_name));
        assertEquals(Api.GetOrderStatusString(2), shown(item(list, 0), R.id.tv_status));

        tap(list, 0);
        OrderDetailActivity detail = detail();
        // A working order has no accept or decline actions.
        assertEquals(View.GONE, detail.findViewById(R.id.l_action).getVisibility());
        assertEquals(str(R.string.od_order_id, number), shown(detail, R.id.tv_order_id));
        assertEquals(str(R.string.od_car_no, "沪B67890"), shown(detail, R.id.tv_car_no));
        assertEquals(str(R.string.od_car_errcode, "P0300"), shown(detail, R.id.tv_car_errcode));
        assertEquals(str(R.string.od_car_errdesc, "发动机抖动，怠速不稳"), shown(detail, R.id.tv_car_errdesc));
        assertEquals(str(R.string.od_driver_name, "王强"), shown(detail, R.id.tv_driver_name));
        // heading, checkData 4 x 35.5 and 1 x 80, bold total
        ViewGroup repair = (ViewGroup) detail.findViewById(R.id.l_repair);
        // Four children: the heading, the two checkData lines and the total; 4 × 35.5 = 142 plus 1
        // × 80 gives 222.00.
        assertEquals(4, repair.getChildCount());
        assertEquals("4 ×   35.50¥", shown(repair.getChildAt(1), R.id.tv_objvalue));
        CharSequence total = ((TextView) repair.getChildAt(3).findViewById(R.id.tv_objvalue)).getText();
        assertEquals("222.00¥", total.toString());
        // The total is Spanned text whose StyleSpan makes it bold.
        assertEquals(Typeface.BOLD, ((Spanned) total).getSpans(0, total.length(), StyleSpan.class)[0].getStyle());

        detail.findViewById(R.id.tv_driver_mobile).performClick();
        // Tapping the mobile asks before dialing; the positive button starts ACTION_CALL with a
        // tel: Uri.
        assertEquals(str(R.string.dlg_msg_dial, DRIVER2), shadowOf((AlertDialog) dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + DRIVER2, call.getDataString());

        detail.findViewById(R.id.tv_car_address).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", open.getPackage());
        // The map app gets the order's coordinates at six decimals.
        assertTrue(open.getDataString().contains("location=31.239700,121.499800"));
    }

    @Test
    public void meTabShowsProfileAndEditorSavesChanges() {
        MainActivity main = signIn(MECH, PASSWORD);
        ProfileMechActivity edit = profile(main);
        // The me tab shows the seeded profile through the label templates.
        meShows(main, "张师傅", "上海市黄浦区西藏中路100号", "有拖车", "汽油,柴油", "大众,丰田", "08:30 - 20:00");
        assertEquals(str(R.string.me_labm_phone, MECH), shown(main, R.id.tv_phonem));
        assertEquals(str(R.string.me_labm_bank, "中国工商银行", "张伟", "6222020200001234567"), shown(main, R.id.tv_bankm));
        assertEquals(str(R.string.me_labm_scope, "发动机维修、电路检修、更换轮胎"), shown(main, R.id.tv_scopem));
        assertEquals("张师傅", shown(edit, R.id.et_name));
        // The vendor field shows how many brands are selected, not their names.
        assertEquals("共选择 2 项", shown(edit, R.id.tv_vendors));
        assertEquals("08:30 - 20:00", shown(edit, R.id.tv_workts));

        text(edit, R.id.et_name, "李师傅");
        click(edit, "onSelectAddress");
        SelectAddrActivity addr = next(SelectAddrActivity.class);
        MapView map = (MapView) addr.findViewById(R.id.map);
        // Pressing OK before the map centres on the fix would pick another point.
        waitFor("the fix", () -> map.getMap().getMapStatus().target.latitude == Start.FIX_LAT);
        addr.findViewById(R.id.btn_ok).performClick();
        // This address dialog keeps its EditText as the first child of the framework's custom
        // container.
        waitFor("address dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((EditText) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("上海市黄浦区延安东路1号");
        press(DialogInterface.BUTTON_POSITIVE);
        returnResult(addr, edit);
        click(edit, "onSelectWorkts");
        // time() sets the start and end pickers of the hours dialog before it is confirmed.
        time(R.id.tp_start, 9, 0);
        time(R.id.tp_end, 18, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        click(edit, "onSelectTailer");
        pick(0);
        click(edit, "onSelectFuel");
        pick(1); // 柴油 off
        // The multi-choice dialog is dismissed, not confirmed; the ticks take effect as made, as
        // the vendor count below shows.
        dialog().dismiss();
        click(edit, "onSelectVendors");
        // The brand list is a support-library AlertDialog that opens once its data arrives.
        waitFor("brands", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        pick(2); // 本田 on
        assertEquals("共选择 3 项", shown(edit, R.id.tv_vendors));
        dialog().dismiss();

        click(edit, "onSubmitClicked");
        waitToast(str(R.string.pd_savesucc));
        assertTrue(edit.isFinishing());
        JSONObject held = server.user(MECH);
        // Hours are stored as HHmm integers, so the picker's hour and minute give 900 and 1830;
        // vendors is stored as a comma-wrapped list.
        assertEquals("李师傅 上海市黄浦区延安东路1号 900 1830 0 2 ,大众,丰田,本田,", held.optString("name") + " " + held.optString("address")
                + " " + held.optInt("openTs") + " " + held.optInt("closeTs") + " " + held.optInt("trailable")
                + " " + held.optInt("fuel") + " " + held.optString("vendors"));
        // The saved latitude is the fix confirmed on the address map.
        assertEquals(Start.FIX_LAT, held.optDouble("latitude"), 1e-6);

        resume(main);
        // After a resume the me tab reflects every saved change.
        meShows(main, "李师傅", "上海市黄浦区延安东路1号", "无拖车", "汽油", "大众,丰田,本田", "09:00 - 18:30");
    }

    @Test
    public void profileEmptyRequiredFieldsErrInCodeOrder() {
        ProfileMechActivity edit = profile(signIn(MECH, PASSWORD));
        int[] fields = {R.id.et_name, R.id.et_phone, R.id.et_bank, R.id.et_bankid, R.id.et_bankname};
        int[] errors = {R.string.rg_errname, R.string.rg_errphone, R.string.rg_errbank, R.string.rg_errbankaccount, R.string.rg_errbankname};
        // All fields are emptied first, so each submit stops at the first one still empty.
        for (int f : fields) text(edit, f, "");
        for (int i = 0; i < fields.length; i++) {
            click(edit, "onSubmitClicked");
            assertEquals(str(errors[i]), String.valueOf(((EditText) edit.findViewById(fields[i])).getError()));
            // Later fields carry no error, showing the checks stop at the first failure.
            for (int j = i + 1; j < fields.length; j++) assertNull(((EditText) edit.findViewById(fields[j])).getError());
            // Filling the flagged field moves the next submit on to the following one.
            text(edit, fields[i], "x");
        }
        assertFalse(edit.isFinishing());
        // No submit saved anything, so the server keeps the seeded name.
        assertEquals("张师傅", server.user(MECH).optString("name"));
    }

    @Test
    public void offeredListDistanceFromPlanDistanceOrAcceptfail() throws Exception {
        signUp(MECH2, MLAT + 0.0045, MLNG); // 500.38 m from the order
        signUp(MECH3, MLAT + 0.027, MLNG);  // 3002.26 m
        order(MLAT, MLNG);
        ListView list = list(signIn(MECH, PASSWORD), 2);
        assertEquals("<100米", shown(item(list, 0), R.id.tv_distance));
        assertEquals(str(R.string.hm_acceptfail), shown(item(list, 1), R.id.tv_distance)); // seed order 1: planStatus 2
        // From 100 m up to 1000 m the distance shows metres with two decimals; from 1000 m on,
        // kilometres, so 3002.26 m reads 3.00km.
        assertEquals("500.38米", shown(item(list(signIn(MECH2, PASSWORD), 1), 0), R.id.tv_distance));
        assertEquals("3.00km", shown(item(list(signIn(MECH3, PASSWORD), 1), 0), R.id.tv_distance));
    }

    @Test
    public void orderTakenMeanwhileClosesDetailOnLoad() throws Exception {
        signUp(MECH2, MLAT, MLNG);
        int oid = order(MLAT, MLNG).getInt("id");
        ListView list = list(signIn(MECH2, PASSWORD), 1);
        // Before the other mechanic takes it, the order is on offer with a distance.
        assertEquals("<100米", shown(item(list, 0), R.id.tv_distance));
        http(false, "auth/ordersaccept", session(MECH), "oid", oid, "accept", true); // 201 takes it

        tap(list, 0);
        // The detail screen loads, finds the order taken, toasts and closes itself.
        OrderDetailActivity detail = next(OrderDetailActivity.class);
        waitToast(str(R.string.hm_ordergone));
        assertTrue(detail.isFinishing());
    }

    // ---- helpers

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The tab's PullToRefreshListView's ListView once it holds n rows or more. */
    private static ListView list(MainActivity main, int n) {
        // Waits for a shown fragment with a view before looking up its list.
        waitFor("list", () -> content(main) != null && content(main).getView() != null);
        ListView list = ((PullToRefreshListView) content(main).getView().findViewById(R.id.list)).getRefreshableView();
        // Counting through the wrapped adapter leaves header and footer rows out; n is a minimum,
        // not an exact count.
        waitFor(n + " rows", () -> list.getAdapter() != null
                && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() >= n);
        return list;
    }

    /** The order detail the app opened, once loaded. */
    private static OrderDetailActivity detail() {
        OrderDetailActivity detail = next(OrderDetailActivity.class);
        // The detail counts as loaded once the car number has text.
        waitFor("order detail", () -> shown(detail, R.id.tv_car_no).length() > 0);
        return detail;
    }

    /** The driver (13800000001) signs in: his home shows his order in this status. */
    private static MainActivity driverOrder(int status) {
        MainActivity driver = signIn(DRIVER, PASSWORD);
        // Waits for both the order fragment and the status text for the wanted status.
        waitFor("driver's order", () -> content(driver) instanceof OrderDetailFragment
                && shown(driver, R.id.tv_order_status).equals(str(R.string.od_order_status, Api.GetOrderStatusString(status))));
        return driver;
    }

    /** Me tab loaded, then the title bar's right button: the profile editor. */
    private static ProfileMechActivity profile(MainActivity main) {
        Fragment me = tab(main, R.id.rb_tabme, MeFragment.class);
        // Waits for the name label before opening the editor.
        waitFor("profile", () -> shown(main, R.id.tv_namem).equals(str(R.string.me_labm_name, "张师傅")));
        ((TitleBar) me.getView().findViewById(R.id.titleBar)).getRightButton().performClick();
        return next(ProfileMechActivity.class);
    }

    /** The me tab shows (once loaded) name, address, trailer, fuel, brands, hours. */
    private static void meShows(MainActivity main, String... v) {
        int[] ids = {R.id.tv_namem, R.id.tv_addressm, R.id.tv_trailerm, R.id.tv_fuelm, R.id.tv_vendorsm, R.id.tv_worktsm};
        int[] labels = {R.string.me_labm_name, R.string.me_labm_address, R.string.me_labm_trailer, R.string.me_labm_fuel,
                R.string.me_labm_vendors, R.string.me_labm_workts};
        // Waits only on the name; the other rows are then asserted at once.
        waitFor("me tab", () -> shown(main, ids[0]).equals(str(labels[0], v[0])));
        for (int i = 1; i < ids.length; i++) assertEquals(str(labels[i], v[i]), shown(main, ids[i]));
    }

    private static void time(int picker, int hour, int minute) {
        // Sets the picker with the given id in the open dialog through setHour and setMinute.
        TimePicker p = (TimePicker) dialog().findViewById(picker);
        p.setHour(hour);
        p.setMinute(minute);
    }

    /** Driver 13800000001 (car 1) calls a mechanic to this point: the new order. */
    private static JSONObject order(double lat, double lng) throws Exception {
        String[] d = session(DRIVER);
        // The first element of the driver's session array is sent as driverId; the Mercator pair
        // latitude_ and longitude_ is sent as 0.
        return (JSONObject) http(true, "auth/neworder", d, "driverId", d[0], "carId", 1, "mobile", DRIVER,
                "latitude", lat, "longitude", lng, "latitude_", 0, "longitude_", 0, "address", ADDR,
                "errorcode", "P0171", "errordesc", "熄火", "trailer", 1);
    }

    /** A mechanic signs up through the server, with the PIN it sent, working at this point. */
    private static void signUp(String mobile, double lat, double lng) throws Exception {
        // Requests a PIN for the number, then signs up with the PIN the test server recorded, the
        // MD5 hash of the shared password and this working point.
        http(false, "pin", null, "mobile", mobile, "reset", false);
        http(true, "signup", null, "account", mobile, "password", Utils.MD5Hash(PASSWORD, null), "pin", server.lastPin(mobile),
                "name", "赵师傅", "mobile", mobile, "latitude", lat, "longitude", lng);
    }
}
