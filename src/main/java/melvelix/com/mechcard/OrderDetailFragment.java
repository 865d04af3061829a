/*
 * Shows one repair order in a fragment: the order header, car, driver, mechanic and itemized
 * repair lines with a computed total. The order comes either as a ready JSONObject or as an
 * integer id. onCreateView binds every view and then calls reload with whichever was given, and
 * reload(int) fetches the JSON through Api before handing it to reload(JSONObject). The field data
 * holds the last bound order and is read later by the address click handlers, while phone numbers
 * reach the dial handler through view tags.
 */
package melvelix.com.mechcard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvelix.libs.Utils;
import com.melvelix.libs.view.TitleBar;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailFragment extends Fragment {

    /**
     * Fires only after a load by id succeeds, with the fragment and the fetched order; passing a
     * JSONObject to newInstance never triggers it.
     */
    public interface LoadListener {
        void onLoaded(Fragment fragment, JSONObject data);
    }

    private TextView tvOrderId, tvOrderTs, tvOrderStatus, tvOrderTrailer, tvOrderComment, tvCarNo, tvCarVendor, tvCarModel;
    private TextView tvCarAddress, tvCarErrcode, tvCarErrdesc, tvDriverName, tvDriverSex, tvDriverMobile, tvMechName, tvMechPhone, tvMechAddress;
    private View lDriver, lMech;
    private ViewGroup lRepair;

    protected String title;
    /**
     * Order id from newInstance, used only when data is null at view creation, and also stored as
     * the tag of the title bar's right button.
     */
    protected Integer id;
    /**
     * Last order bound by reload(JSONObject); the address click handlers read it, so they rely on
     * a load having finished.
     */
    protected JSONObject data;
    protected LoadListener listener;

    /**
     * A dataOrId that is neither an Integer nor a JSONObject leaves both id and data null, so the
     * view is built but nothing is loaded.
     */
    public static OrderDetailFragment newInstance(Object dataOrId, String title, LoadListener listener) {
        OrderDetailFragment fragment = new OrderDetailFragment();
        if(dataOrId instanceof Integer) {
            fragment.id = (Integer) dataOrId;
        } else if ((dataOrId instanceof JSONObject)) {
            fragment.data = (JSONObject) dataOrId;
        }
        fragment.title = title;
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Adds the fragment over the activity content root with slide animations, tagged with its
     * class simple name and put on the back stack so Back removes it; commitAllowingStateLoss lets
     * the commit go through even after the activity saved its state.
     */
    public static void startFragment(FragmentManager manager, Object dataOrId, String title, LoadListener listener) {
        OrderDetailFragment fragment = newInstance(dataOrId, title, listener);
        manager.beginTransaction().setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out)
                .add(android.R.id.content, fragment, fragment.getClass().getSimpleName()).addToBackStack(null).commitAllowingStateLoss();
    }



    /**
     * Subclasses can return another layout here, but it must still hold every view id looked up in
     * onCreateView.
     */
    protected int getLayoutResourceId() {
        return R.layout.fragment_orderdetail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResourceId(), container, false);
        TitleBar titleBar = v.findViewById(R.id.titleBar);
        if(title != null) {
            titleBar.setTitle(title);
        }
        // A null title hides the whole title bar.
        titleBar.setVisibility(title == null ? View.GONE : View.VISIBLE);
        // The right button carries the order id, which is null when the fragment was built from
        // JSON.
        titleBar.getRightButton().setTag(id);

        lDriver = v.findViewById(R.id.l_driver);
        lMech = v.findViewById(R.id.l_mech);
        lRepair = (ViewGroup) v.findViewById(R.id.l_repair);

        tvOrderId = v.findViewById(R.id.tv_order_id);
        tvOrderTs = v.findViewById(R.id.tv_order_createts);
        tvOrderStatus = v.findViewById(R.id.tv_order_status);
        tvOrderTrailer = v.findViewById(R.id.tv_order_trailer);
        tvOrderComment = v.findViewById(R.id.tv_order_comment);
        tvCarNo = v.findViewById(R.id.tv_car_no);
        tvCarVendor = v.findViewById(R.id.tv_car_vendor);
        tvCarModel = v.findViewById(R.id.tv_car_model);
        tvCarAddress = v.findViewById(R.id.tv_car_address);
        tvCarErrcode = v.findViewById(R.id.tv_car_errcode);
        tvCarErrdesc = v.findViewById(R.id.tv_car_errdesc);
        tvDriverName = v.findViewById(R.id.tv_driver_name);
        tvDriverSex = v.findViewById(R.id.tv_driver_sex);
        tvDriverMobile = v.findViewById(R.id.tv_driver_mobile);
        tvMechName = v.findViewById(R.id.tv_mech_name);
        tvMechPhone = v.findViewById(R.id.tv_mech_mobile);
        tvMechAddress = v.findViewById(R.id.tv_mech_address);

        tvCarAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the map helper at the order's longitude and latitude, labelled with the
                // car number or with an empty string when the order has no car object.
                UiUtils.OpenBaiduMap(getActivity(), data.optDouble("longitude"), data.optDouble("latitude"), data.optJSONObject("car") == null ? "" : data.optJSONObject("car").optString("carNo"), data.optString("address"));
            }
        });
        tvMechAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final JSONObject mech = data.optJSONObject("mech");
                if(mech != null) {
                    UiUtils.OpenBaiduMap(getActivity(), mech.optDouble("longitude"), mech.optDouble("latitude"), mech.optString("name"), mech.optString("address"));
                }
            }
        });

        // Shared by both phone fields. The number comes from the view tag set in reload, so a
        // field that was never bound has no tag and the click does nothing; otherwise a confirm
        // dialog comes before the ACTION_CALL intent with a tel: URI.
        View.OnClickListener onMobileClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() != null) {
                    final String phone = (String) v.getTag();
                    new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.dlg_msg_dial, phone))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse(String.format("tel:%s", phone))));
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                }
            }
        };
        tvDriverMobile.setOnClickListener(onMobileClick);
        tvMechPhone.setOnClickListener(onMobileClick);

        // Prefers the JSON given to newInstance; the order is fetched by id only when no JSON was
        // given.
        if(data != null) {
            reload(data);
        } else if (id != null) {
            reload(id);
        }
        return v;
    }

    /**
     * Shows the wait dialog, requests the order and hides the dialog on any reply. The result is
     * bound and reported to the listener only if the request succeeded, returned an object and the
     * fragment is still attached.
     */
    public void reload(int id) {
        UiUtils.ShowWaitDialog(getActivity());
        Api.GetOrdersDetail(getActivity(), id, new Api.IListener<JSONObject>() {
            @Override
            public boolean onResult(boolean succ, String msg, JSONObject obj) {
                UiUtils.HideWaitDialog();
                if(isAdded() && succ && obj != null) {
                    reload(obj);
                    if (listener != null) {
                        listener.onLoaded(OrderDetailFragment.this, obj);
                    }
                }
                return true;
            }
        });
    }

    /**
     * A null argument changes nothing. The order is stored even when the fragment is detached, but
     * views are touched only while isAdded is true, since getString and getResources need an
     * attached fragment.
     */
    public void reload(JSONObject data) {
        if(data != null) {
            this.data = data;
            if(isAdded()) {
                // The display number is the creation day as yyMMdd followed by the id zero-padded
                // to six digits. createts is in seconds, hence the multiplication by 1000L; id 42
                // becomes the six date digits followed by 000042.
                tvOrderId.setText(getString(R.string.od_order_id, String.format("%s%06d", Utils.Date2String("yyMMdd", data.optInt("createts")*1000L), data.optInt("id"))));
                tvOrderTs.setText(getString(R.string.od_order_createts, Utils.Date2String("yyyy-MM-dd HH:mm", data.optInt("createts")*1000L)));
                tvOrderStatus.setText(getString(R.string.od_order_status, Api.GetOrderStatusString(data.optInt("status"))));
                tvOrderTrailer.setText(getString(R.string.od_order_trailer, data.optInt("trailer", 0) == 1 ? "需要拖车" : "无需拖车"));
                // A trailer value of 1 highlights the row; any other value, or a missing key,
                // clears the background with color 0.
                tvOrderTrailer.setBackgroundColor(data.optInt("trailer", 0) == 1 ? getResources().getColor(R.color.txtHighlight) : 0);
                tvOrderComment.setText(getString(R.string.od_order_comment, data.optString("comment")));
                // The car fields, and the order's address and error fields, are set only when a
                // car object exists; otherwise they keep their earlier text.
                JSONObject car = data.optJSONObject("car");
                if(car != null) {
                    tvCarNo.setText(getString(R.string.od_car_no, car.optString("carNo")));
                    tvCarVendor.setText(getString(R.string.od_car_vendor, car.optString("vendor")));
                    tvCarModel.setText(getString(R.string.od_car_model, car.optString("model")));

                    tvCarAddress.setText(getString(R.string.od_car_address, data.optString("address")));
                    tvCarErrcode.setText(getString(R.string.od_car_errcode, data.optString("errorcode")));
                    tvCarErrdesc.setText(getString(R.string.od_car_errdesc, data.optString("errordesc")));
                }

                JSONObject driver = data.optJSONObject("driver");
                lDriver.setVisibility(driver == null ? View.GONE : View.VISIBLE);
                if(driver != null) {
                    tvDriverName.setText(getString(R.string.od_driver_name, driver.optString("name")));
                    tvDriverSex.setText(getString(R.string.od_driver_sex, getResources().getStringArray(R.array.arr_sex)[driver.optInt("sex", 0)]));
                    // The driver's phone is read from the order itself, not from the driver
                    // object, and is also saved as the tag that the dial handler reads.
                    tvDriverMobile.setText(getString(R.string.od_driver_mobile, data.optString("mobile")));
                    tvDriverMobile.setTag(data.optString("mobile"));
                }

                JSONObject mech = data.optJSONObject("mech");
                lMech.setVisibility(mech == null ? View.GONE : View.VISIBLE);
                if(mech != null) {
                    tvMechName.setText(getString(R.string.od_mech_name, mech.optString("name")));
                    tvMechPhone.setText(getString(R.string.od_mech_phohe, mech.optString("mobile")));
                    tvMechPhone.setTag(mech.optString("mobile"));
                    tvMechAddress.setText(getString(R.string.od_mech_address, mech.optString("address")));
                }

                // optString yields an empty string when the key is missing, which fails to parse,
                // so checkData stays null and the repair section is hidden.
                JSONArray checkData = null;
                try {
                    checkData = new JSONArray(data.optString("checkData"));
                } catch (Exception ignored) {}
                lRepair.setVisibility(checkData == null || checkData.length() <= 0 ? View.GONE : View.VISIBLE);
                // Child 0 of the repair layout is kept and every row after it is removed, so
                // calling reload again does not pile up duplicate item rows.
                if(lRepair.getChildCount() > 1) {
                    lRepair.removeViews(1, lRepair.getChildCount()-1);
                }
                if(checkData != null && checkData.length() > 0) {
                    double sum = 0;
                    LayoutInflater inf = getActivity().getLayoutInflater();
                    // Each item gets a row showing its name, a gear icon for type 1 or a hand icon
                    // otherwise, and its quantity times its unit price.
                    for(int i=0; i < checkData.length(); i ++) {
                        JSONObject o = checkData.optJSONObject(i);
                        View v = inf.inflate(R.layout.listitem_obj, lRepair, false);
                        TextView lab = v.findViewById(R.id.tv_objname);
                        lab.setText(o.optString("name"));
                        if(o.optInt("type") == 1) {
                            lab.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_gear_gray_18dp), null, null, null);
                        } else {
                            lab.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_hand_gray_18dp), null, null, null);
                        }
                        ((TextView) v.findViewById(R.id.tv_objvalue)).setText(String.format("%d × %7.2f¥", o.optInt("num"), o.optDouble("price")));
                        lRepair.addView(v);
                        // Running total of price times quantity; items 2 × 15.50 and 1 × 30.00
                        // give 61.00.
                        sum += o.optDouble("price") * o.optInt("num");
                    }

                    // A final row shows the total in bold in the primary color, with a transparent
                    // icon in the same slot as the item icons.
                    View v = inf.inflate(R.layout.listitem_obj, lRepair, false);
                    TextView lab = v.findViewById(R.id.tv_objname);
                    lab.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_transparent_18dp), null, null, null);
                    lab.setText(Html.fromHtml("<b>总计</b>"));
                    ((TextView) v.findViewById(R.id.tv_objvalue)).setTextColor(getResources().getColor(R.color.app_primary));
                    ((TextView) v.findViewById(R.id.tv_objvalue)).setText(Html.fromHtml(String.format("<b>%.2f¥</b>", sum)));
                    lRepair.addView(v);
                }
            }
        }
    }

}
