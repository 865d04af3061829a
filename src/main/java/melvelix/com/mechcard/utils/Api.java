/*
 * Wraps the app's JSON HTTP API on one Volley queue: each public call maps to Get or Post with an
 * action path and alternating name/value parameters, and the reply goes through DizRequestListener
 * to an IListener. Requests carry the uid and token from Config.User, so Init must run before any
 * request, and login state decides what is sent. A reply code of -999 logs the user out and opens
 * the login screen, 0 delivers the data field, and anything else or a network failure reports an
 * error message. It also keeps the last known location, maps order status codes to labels and
 * turns image names into server URLs.
 */
package melvelix.com.mechcard.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.melvelix.libs.MultiPartRequest;
import com.melvelix.libs.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.joanzapata.android.BaseQuickAdapter;

import melvelix.com.mechcard.LoginActivity;
import melvelix.com.mechcard.R;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api {
    private static String ERR_API_UNKNOWN;
    private static String ERR_API_NETWORK;

    @SuppressWarnings({"unused"})
    public interface IListener<T> {
        // The return value matters only for API errors: true asks DizRequestListener to show the
        // error as a toast as well. t is the reply's data field, or null on failure.
        boolean onResult(boolean isOk, String err, T t);
    }

    /**
     * Adapts one Volley request's success and error callbacks to an IListener. The context is held
     * weakly, so the toast is skipped once it has been collected; the listener is held strongly.
     */
    private static class DizRequestListener implements Response.Listener<JSONObject>,
            Response.ErrorListener {
        private WeakReference<Context> refContext;
        private IListener listener;

        public DizRequestListener(Context context, IListener listener) {
            this.refContext = new WeakReference<Context>(context);
            this.listener = listener;
        }

        @Override public void onResponse(JSONObject response) {
            // A reply without a code field gets -1 here but 0 in the next test, so it is treated
            // as success. On -999 the listener is not called at all.
            if (response.optInt("code", -1) == -999) { // 被踢出
                Config.Exit();
                // This is the application context, which needs NEW_TASK to start an activity;
                // CLEAR_TASK drops the screens already open.
                Config.APP_CONTEXT.startActivity(new Intent(Config.APP_CONTEXT, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                );
            } else if (response.optInt("code") == 0) {
                listener.onResult(true, response.optString("msg"), response.opt("data"));
            } else {
                String err = response.optString("msg");
                // An empty msg falls back to the localised unknown-error text loaded in Init.
                err = err.length() == 0 ? ERR_API_UNKNOWN : err;
                if (listener.onResult(false, err, null)) {
                    Context ctx = refContext.get();
                    if (ctx != null) {
                        Toast.makeText(ctx, err, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override public void onErrorResponse(VolleyError error) {
            // Network failures always toast, whatever the listener returns.
            listener.onResult(false, ERR_API_NETWORK, null);
            Context ctx = refContext.get();
            if (ctx != null) {
                Toast.makeText(ctx, ERR_API_NETWORK, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static RequestQueue reqQueue = null;

    /**
     * The queue and the process-wide cookie store are created only once, so cookies accepted from
     * any host are reused by later HttpURLConnection requests. The error strings are reloaded on
     * every call.
     */
    public static void Init(Context context) {
        if (reqQueue == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            reqQueue = Volley.newRequestQueue(context);
        }
        ERR_API_UNKNOWN = context.getString(R.string.err_api_unknown);
        ERR_API_NETWORK = context.getString(R.string.err_api_network);
    }

    /**
     * Reads the type field of the stored user object; 0 when nobody is stored.
     */
    public static int GetRole() {
        if (Config.User != null) {
            JSONObject uInfo = Config.User.optJSONObject("user");
            return uInfo.optInt("type");
        }
        return 0;
    }

    /**
     * Logged in means a stored user with a token field; Get uses this to decide whether to add uid
     * and token.
     */
    public static boolean IsLogined() {
        return Config.User != null && Config.User.has("token");
    }

    public static int GetUid() {
        if (Config.User != null && Config.User.has("user")) {
            return Config.User.optJSONObject("user").optInt("id");
        }
        return 0;
    }

    public static String GetToken() {
        if (Config.User != null) {
            return Config.User.optString("token");
        }
        return null;
    }

    public static final int ROLE_MECH = -1;
    public static final int ROLE_DRIVER = -3;
    /**
     * This is the count sent with list requests and also the threshold PullToRefreshListener uses
     * to decide whether another page exists.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Negative statuses are cancelled. Otherwise only the last decimal digit picks the label, so
     * 12 and 2 both give the accepted-awaiting-inspection text, and 17 gives
     * completed-awaiting-pickup.
     */
    public static String GetOrderStatusString(int status) {
        String task_status;
        if (status < 0) {
            task_status = "已取消";
        } else {
            switch (status % 10) {
                case 1:
                    task_status = "待接单";
                    break;
                case 2:
                    task_status = "已接单，待检测";
                    break;
                case 3:
                    task_status = "已检测，待确认";
                    break;
                case 4:
                    task_status = "已确认，维修中";
                    break;
                case 5:
                    task_status = "已维修，待付款";
                    break;
                case 6:
                    task_status = "已付款，待确认";
                    break;
                case 7:
                    task_status = "已完成，待提车";
                    break;
                case 0:
                    task_status = "已完成";
                    break;
                case 8:
                    task_status = "已撤销待付款";
                    break;
                case 9:
                    task_status = "已付待确认";
                    break;
                default:
                    task_status = "未知";
            }
        }
        return task_status;
    }

    public static void GetVendors(Activity activity, IListener<JSONArray> listener) {
        Get(activity, "vendors", listener, "s", true);
    }

    public static void RegisterMech(Activity activity, IListener<JSONObject> listener,
                                    Bitmap image, String account, String password, String pin, String name,
                                    String mobile, Integer openTs, Integer closeTs, Integer trailable,
                                    Integer fuel, String vendors, Double latitude, Double longitude,
                                    Double latitude_, Double longitude_, String address, String bankName, String bankUsername, String bankAccount, String scope) {
        // Coordinates are sent as text with eight decimals under Locale.US, so the decimal
        // separator is a point whatever the device locale. The password goes out through
        // Utils.MD5Hash, and the forced multipart body carries the image.
        Post(activity, "signup", listener, true,
                "account", account, "password", Utils.MD5Hash(password, null),
                "file", image, "pin", pin, "name", name, "mobile", mobile, "openTs", openTs,
                "closeTs", closeTs, "trailable", trailable, "fuel", fuel, "vendors", vendors,
                "latitude", String.format(Locale.US, "%.8f", latitude), "longitude", String.format(Locale.US, "%.8f", longitude),
                "latitude_", String.format(Locale.US, "%.8f", latitude_), "longitude_", String.format(Locale.US, "%.8f", longitude_),
                "address", address, "bankName", bankName, "bankUsername",
                bankUsername, "bankAccount", bankAccount, "scope", scope);
    }

    public static void Login(Activity activity, String name, String pass, IListener<JSONObject> listener) {
        Post(activity, "signin", listener, false, "account", name, "password", Utils.MD5Hash(pass, null));
    }

    public static void GetPin(Activity activity, String mobile, boolean reset, IListener<JSONObject> listener) {
        Get(activity, "pin", listener, "mobile", mobile, "reset", reset);
    }

    public static void ChangePassword(Activity activity, String oldPass, String pass, IListener<JSONObject> listener) {
        Post(activity, "changepwd", listener, false, "oldpass", Utils.MD5Hash(oldPass, null), "password", Utils.MD5Hash(pass, null));
    }

    public static void ResetPassword(Activity activity, String account, String password, String pin, IListener<JSONObject> listener) {
        Post(activity, "resetpassword", listener, false,
                "account", account,
                "password", Utils.MD5Hash(password, null),
                "pin", pin);
    }

    public static void GetUserInfo(Activity activity, IListener<JSONObject> listener) {
        Get(activity, "auth/userinfo", listener);
    }

    public static void GetErrorCode(Activity activity, String code, IListener<JSONObject> listener) {
        Get(activity, "auth/code", listener, "code", code);
    }

    public static void GetGasList(Activity activity, IListener<JSONArray> listener, Integer type, Double latitude, Double longitude, Integer page) {
        // Latitude or longitude below 0.5, including the 0 from getLatitude when no fix is known,
        // becomes null, and Get then drops that pair from the URL.
        Get(activity, "auth/gaslist", listener, "type", type,
                "latitude", (latitude == null || latitude < 0.5) ? null : latitude,
                "longitude", (longitude == null || longitude < 0.5) ? null : longitude,
                "page", page, "count", PAGE_SIZE);
    }

    public static void EditDriver(Activity activity, IListener<JSONObject> listener,
                                  Bitmap image, String name, String mobile, Integer sex, Integer birthday, Integer driveDate, Integer carId) {
        Post(activity, "auth/driveredit", listener, true,
                "file", image, "name", name, "mobile", mobile, "sex", sex,
                "birthday", birthday, "driveDate", driveDate, "carId", carId
        );
    }

    public static void EditMech(Activity activity, IListener<JSONObject> listener, String name, String mobile, String address,
                                Integer openTs, Integer closeTs, Integer trailable, Integer fuel, String vendors,
                                Double latitude, Double longitude,
                                Double latitude_, Double longitude_, String bankName, String bankUsername, String bankAccount, String scope) {
        Post(activity, "auth/mechedit", listener, true,
                "name", name, "mobile", mobile, "address", address,
                "openTs", openTs, "closeTs", closeTs, "trailable", trailable, "fuel", fuel, "vendors", vendors,
                "latitude", latitude, "longitude", longitude, "latitude_", latitude_, "longitude_", longitude_,
                "bankName", bankName, "bankUsername", bankUsername, "bankAccount", bankAccount, "scope", scope);
    }

    public static void GetCarList(Activity activity, int oid, IListener<JSONArray> listener) {
        Get(activity, "auth/cars", listener, "oid", oid);
    }

    public static void NewOrders(Activity activity, int carId, String mobile,
                                 double latitude, double longitude, double latitude_, double longitude_,
                                 String address, String errcode, String errdesc, int trailer, IListener<JSONObject> listener) {
        // The driver id is the logged-in uid; a caller who is not logged in sends 0.
        Post(activity, "auth/neworder", listener, false,
                "driverId", GetUid(),
                "carId", carId,
                "mobile", mobile,
                "latitude", String.format(Locale.US, "%.8f", latitude), "longitude", String.format(Locale.US, "%.8f", longitude),
                "latitude_", String.format(Locale.US, "%.8f", latitude_), "longitude_", String.format(Locale.US, "%.8f", longitude_),
                "address", address,
                "errorcode", errcode, "errordesc", errdesc,
                "trailer", trailer);
    }

    public static void CancelOrder(Activity activity, int oid, IListener<JSONObject> listener) {
        Post(activity, "auth/orderscancel", listener, false, "oid", oid);
    }

    public static void ActiveOrdersId(Activity activity, IListener<Integer> listener) {
        Get(activity, "auth/activeorderid", listener);
    }

    public static void GetOrdersDetail(Activity activity, int id, IListener<JSONObject> listener) {
        Get(activity, "auth/orderdetail", listener, "id", id);
    }

    public static void GetOrdersList(Activity activity, IListener<JSONArray> listener, Integer type, Integer page) {
        Get(activity, "auth/orderslist", listener, "type", type, "page", page, "count", PAGE_SIZE);
    }

    public static void AcceptOrderPlan(Activity activity, IListener<String> listener, int oid, boolean accept) {
        Get(activity, "auth/ordersaccept", listener, "oid", oid, "accept", accept);
    }

    /**
     * Page state lives in the refresh view's tag, not in this object: a null tag starts over, and
     * an Integer is the page to load. A new listener is made for every load, so page is fixed for
     * that one request.
     */
    public static class PullToRefreshListener implements IListener<JSONArray> {
        private PullToRefreshBase<ListView> refreshView;
        private BaseQuickAdapter adapter;
        private int page = 1;

        public PullToRefreshListener(PullToRefreshBase<ListView> view, BaseQuickAdapter adapter) {
            this.refreshView = view;
            this.adapter = adapter;
            // Fresh load: empty the list, allow pulling both ways again and start at page 1.
            if (refreshView.getTag() == null) {
                refreshView.setMode(PullToRefreshBase.Mode.BOTH);
                adapter.clear();
                adapter.notifyDataSetInvalidated();
                refreshView.setTag(1);
            }
            page = (Integer) refreshView.getTag();
        }

        @Override public boolean onResult(boolean isOk, String err, JSONArray arr) {
            boolean hasMore = true;

            UiUtils.HideWaitDialog();
            if (isOk) {
                int len = arr == null ? 0 : arr.length();
                // A page shorter than PAGE_SIZE is the last one. With PAGE_SIZE 10, a page of 10
                // rows moves the tag from 1 to 2, while 4 rows are appended and end paging. On
                // failure the tag is left alone, so the same page is requested again.
                if (len < Api.PAGE_SIZE) { // 没有更多
                    hasMore = false;
                } else {
                    refreshView.setTag(page + 1);
                }
                for (int i = 0; i < len; i++) {
                    adapter.add(arr.optJSONObject(i));
                }
            }
            // Runs on failure too, so the refresh gesture ends either way; after the last page
            // only pull-down stays possible. Returning true makes API errors toast.
            adapter.notifyDataSetChanged();
            refreshView.onRefreshComplete();
            if (!hasMore) {
                refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            return true;
        }
    }

    /**
     * params are alternating name/value pairs handed to MultiPartRequest as given. uid and token
     * are always in the query string, even when logged out. forceMultipart is set by the calls
     * that may carry a Bitmap file.
     */
    private static void Post(Context activity, String action, IListener<?> listener, boolean forceMultipart, Object... params) {
        DizRequestListener reqListener = new DizRequestListener(activity, listener);
        MultiPartRequest<JSONObject> request = new MultiPartRequest<JSONObject>(String.format("%s/%s?uid=%s&token=%s", Config.SERVER_URL, action, GetUid(), GetToken()), reqListener, reqListener, params);
        // Responses are neither served from nor stored in Volley's cache, so every call reaches
        // the server.
        request.setShouldCache(false);
        if (forceMultipart) {
            request.forceMultiPart();
        }
        reqQueue.add(request);
    }

    private static void Get(Context activity, String action, IListener<?> listener, Object... params) {
        StringBuilder formatUrl = new StringBuilder(Config.SERVER_URL).append(action);
        if (IsLogined()) {
            formatUrl.append("?uid=").append(GetUid());
            formatUrl.append("&token=").append(GetToken());
        }
        // At least one full pair is needed. '?_=_' starts the query when no uid/token was added,
        // so every pair can be appended with '&'.
        if (params != null && params.length > 1) {
            if (!IsLogined()) {
                formatUrl.append("?_=_");
            }
            // Walks the pairs; a trailing unpaired item is ignored, and a pair with a null name or
            // value is left out. Only values are URI-encoded. For example, logged out, GetPin
            // gives the pin action, then ?_=_&mobile=<encoded>&reset=false.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i] != null && params[i + 1] != null) {
                    formatUrl.append('&').append(params[i].toString()).append('=').append(Uri.encode(params[i + 1].toString()));
                }
            }
        }

        DizRequestListener reqListener = new DizRequestListener(activity, listener);
        MultiPartRequest<JSONObject> request = new MultiPartRequest<JSONObject>(formatUrl.toString(), reqListener, reqListener);
        request.setShouldCache(false);
        reqQueue.add(request);
    }

    /**
     * Last fix passed to setLatLng; it is null until then, and a null location keeps the previous
     * one.
     */
    static LatLng latLng = null;

    public static void setLatLng(BDLocation location) {
        if (location != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    public static LatLng getLatLng() {
        return latLng;
    }

    /**
     * 0 stands for an unknown position; GetGasList treats values below 0.5 as unknown.
     */
    public static double getLatitude() {
        return latLng == null ? 0d : latLng.latitude;
    }

    public static double getLongitude() {
        return latLng == null ? 0d : latLng.longitude;
    }

    public static String GetImageUrl(String image, boolean thumb) {
        // Bare file names become the server's image endpoint with the thumb flag. null, and
        // anything starting with http (https included), is returned unchanged.
        if (image != null && !image.startsWith("http")) {
            return String.format("%s/image?file=%s&thumb=%s", Config.SERVER_URL, image, thumb);
        }
        return image;
    }
}
