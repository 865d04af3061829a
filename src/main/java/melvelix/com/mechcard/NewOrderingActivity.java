/*
 * Form for placing a new order. It pre-fills the driver's name and mobile from Api.GetUserInfo and
 * starts the location from intent extras, then lets the user pick a car, a trailer option and an
 * address before Api.NewOrders is called. Each picked value lives in the tag of the view that
 * displays it: the car id on tvCarno, the option index on tvTailer and a four-double coordinate
 * array on tvAddr. The submit handler treats a null tag as not chosen. The address text comes from
 * a reverse geocode of the passed position until an address is picked in SelectAddrActivity, after
 * which the geocoder's listener is removed.
 */
package melvelix.com.mechcard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewOrderingActivity extends AppCompatActivity implements OnGetGeoCoderResultListener {

    /**
     * Extras: a LatLng position plus two doubles stored after it in the address tag; doubles that
     * are absent read as 0.0.
     */
    public static final String EX_LATLNG = "ex_latlng";
    public static final String EX_LATM = "ex_latm";
    public static final String EX_LNGM = "ex_lngm";

    private TextView tvDriver;
    private EditText etMobile;
    private TextView tvCarno;
    private EditText etErrcode;
    private TextView tvAddr;
    private EditText etComment;
    private TextView tvTailer;

    /**
     * One geocoder for the activity's whole life, released in onDestroy.
     */
    private GeoCoder coder = GeoCoder.newInstance();
    /**
     * Owner id from the user-info reply; it stays 0 until that call succeeds, so a car list
     * requested earlier asks for owner 0.
     */
    private int ownerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newordering);
        tvDriver = (TextView) findViewById(R.id.tv_driver);
        etMobile = (EditText) findViewById(R.id.et_mobile);
        tvCarno = (TextView) findViewById(R.id.tv_carno);
        etErrcode = (EditText) findViewById(R.id.et_errcode);
        tvAddr = (TextView) findViewById(R.id.tv_address);
        etComment = (EditText) findViewById(R.id.et_comment);
        tvTailer = (TextView) findViewById(R.id.tv_trailer);

        LatLng latLng = getIntent().getParcelableExtra(EX_LATLNG);
        // The tag order lat, lng, EX_LATM, EX_LNGM is the order onSubmitClicked passes to
        // Api.NewOrders as gps[0] to gps[3]; without a passed position the tag stays null and
        // submit refuses until an address is picked.
        if(latLng != null)
            tvAddr.setTag(new double[]{
                    latLng.latitude,
                    latLng.longitude,
                    getIntent().getDoubleExtra(EX_LATM,0.0d),
                    getIntent().getDoubleExtra(EX_LNGM,0.0d)
            });
        coder.setOnGetGeoCodeResultListener(this);
        // The answer arrives asynchronously through onGetReverseGeoCodeResult, which writes the
        // address text.
        if(latLng != null)
            coder.reverseGeoCode(
                    new ReverseGeoCodeOption()
                    .location(latLng)
            );

        UiUtils.ShowWaitDialog(this);
        Api.GetUserInfo(this, new Api.IListener<JSONObject>() {
            @Override
            public boolean onResult(boolean success, String msg, JSONObject obj) {
                UiUtils.HideWaitDialog();
                if(success){
                    ownerId = obj.optInt("ownerId");
                    tvDriver.setText(obj.optString("name"));
                    etMobile.setText(obj.optString("mobile"));
                }
                return true;
            }
        });
    }

    public void onSelectAddress(View view) {
        startActivityForResult(new Intent(this,SelectAddrActivity.class),1);
    }

    public void onSelectTailer(View view) {
        new AlertDialog.Builder(this)
                .setTitle("选择拖车")
                .setItems(R.array.arr_tailer_prop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String txt = getResources().getStringArray(R.array.arr_tailer_prop)[which];
                        tvTailer.setText(txt);
                        // The tag holds the chosen row index, which submit sends as the trailer
                        // value.
                        tvTailer.setTag(which);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Fetches the owner's cars and lists their numbers; the chosen row's id goes into tvCarno's
     * tag, which is the id submit sends.
     */
    public void onSelectCar(View view) {
        Api.GetCarList(this, ownerId, new Api.IListener<JSONArray>() {
            @Override
            public boolean onResult(boolean success, String msg, final JSONArray obj) {
                if(success){
                    // Names are kept in array order, so the dialog's row i maps back to obj's
                    // element i in the click handler.
                    String[] carnos = new String[obj.length()];
                    for(int i = 0;i < obj.length();i ++){
                        carnos[i] = obj.optJSONObject(i).optString("carNo");
                    }

                    new AlertDialog.Builder(NewOrderingActivity.this)
                            .setItems(carnos, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    JSONObject o = obj.optJSONObject(i);
                                    tvCarno.setTag(o.optInt("id"));
                                    tvCarno.setText(o.optString("carNo"));
                                }
                            }).show();
                }
                return true;
            }
        });
    }

    public void onSubmitClicked(View view) {
        // Checks stop at the first failure, in this order: an 11-character mobile, a car, an
        // address, a trailer option and a non-empty comment. Only the mobile and comment fields
        // get an inline error; the others get a toast.
        if(etMobile.getText().length() != 11){
            etMobile.setError(getString(R.string.err_invalidmobile));
            etMobile.requestFocus();
        }else if(tvCarno.getTag() == null){
            UiUtils.ShowToast(this,R.string.co_errcarno);
        }else if(tvAddr.getTag() == null){
            UiUtils.ShowToast(this,R.string.co_erraddr);
        }else if(tvTailer.getTag() == null){
            UiUtils.ShowToast(this,R.string.co_errtailer);
        }else if(etComment.getText().length() == 0){
            etComment.setError(getString(R.string.co_errcomment));
            etComment.requestFocus();
        }else{
            double[] gps = (double[]) tvAddr.getTag();
            UiUtils.ShowWaitDialog(this);
            Api.NewOrders(this, (Integer) tvCarno.getTag() ,etMobile.getText().toString(),
                    gps[0],gps[1],gps[2],gps[3],
                    tvAddr.getText().toString(),etErrcode.getText().toString(),etComment.getText().toString(),
                    (Integer) tvTailer.getTag(), new Api.IListener<JSONObject>() {
                @Override
                public boolean onResult(boolean success, String msg, JSONObject obj) {
                    UiUtils.HideWaitDialog();
                    if(success){
                        UiUtils.ShowToast(NewOrderingActivity.this,R.string.co_succ);
                        // The form closes only on success; on failure it stays filled so the user
                        // can send it again.
                        finish();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any OK result is read as an address pick.
        if(resultCode == Activity.RESULT_OK){
            tvAddr.setText(data.getStringExtra(SelectAddrActivity.EX_ADDR));
            // the picked place's Mercator pair comes with it, the submit reads four values
            tvAddr.setTag(new double[]{
                    data.getDoubleExtra(SelectAddrActivity.EX_LAT,0.0d),
                    data.getDoubleExtra(SelectAddrActivity.EX_LNG,0.0d),
                    data.getDoubleExtra(SelectAddrActivity.EX_LATMC,0.0d),
                    data.getDoubleExtra(SelectAddrActivity.EX_LNGMC,0.0d)
            });
            coder.setOnGetGeoCodeResultListener(null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        // A pick removes this listener, so a late answer cannot overwrite the picked address.
        tvAddr.setText(reverseGeoCodeResult.getAddress());
    }

    @Override
    protected void onDestroy() {
        // Releases the geocoder together with the screen.
        coder.destroy();
        super.onDestroy();
    }
}
