/*
 * Lets the user choose an address on a map. Each resume starts the location client, and each
 * location fix recentres the map on the device at zoom 18. Pressing OK reverse-geocodes the
 * current map centre and shows the address in an editable dialog. Confirming returns the text,
 * latitude, longitude and the converted MC coordinates under the EX_ keys, then finishes the
 * screen.
 */
package melvelix.com.mechcard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.melvelix.libs.LocationUtil;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

public class SelectAddrActivity extends AppCompatActivity implements LocationUtil.LocationListener {

    /**
     * Extra keys shared with the caller, which reads them in its onActivityResult.
     */
    public static final String EX_ADDR = "ex_address";
    public static final String EX_LAT = "ex_lat";
    public static final String EX_LNG = "ex_lng";
    public static final String EX_LATMC = "ex_latmc";
    public static final String EX_LNGMC = "ex_lngmc";

    private MapView mMapView = null;
    private LocationClient mLocClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectaddr);

        mMapView = (MapView) findViewById(R.id.map);
        mMapView.showZoomControls(false);
        mMapView.showScaleControl(false);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.ShowWaitDialog(SelectAddrActivity.this);
                // Uses the centre of the map as currently shown rather than the last fix, so the
                // user can pan to another spot before confirming.
                final LatLng loc = mMapView.getMap().getMapStatus().target;
                // A new coder is made on each press and destroyed in its own callback once the
                // dialog is up.
                final GeoCoder coder = GeoCoder.newInstance();
                coder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                    @Override
                    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                    }

                    @Override
                    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                        UiUtils.HideWaitDialog();
                        showInputDialog(reverseGeoCodeResult.getAddress(), loc);

                        coder.destroy();
                    }
                });
                // Asynchronous; the address arrives in onGetReverseGeoCodeResult, which hides the
                // wait dialog.
                coder.reverseGeoCode(new ReverseGeoCodeOption().location(loc));
            }
        });
    }

    /**
     * The geocoded address is only a starting value that the user may edit. The coordinates
     * returned are always those of the map centre passed in.
     */
    private void showInputDialog(String addr, final LatLng loc) {
        final EditText inputAddr = new EditText(this);
        inputAddr.setText(addr);
        inputAddr.setSingleLine(true);
        inputAddr.setFocusable(true);

        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.rg_inputaddrtitle).setView(inputAddr)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).show();
        // Replacing the positive listener after show() keeps the dialog open when the text is
        // empty, so setError can be seen.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(inputAddr.getText().length() > 0) {
                    // Converts the latitude and longitude to the SDK's MC coordinates, which are
                    // returned next to the plain values.
                    GeoPoint mc = CoordUtil.ll2mc(loc);

                    dlg.dismiss();
                    setResult(RESULT_OK, new Intent().putExtra(EX_ADDR, inputAddr.getText().toString())
                            .putExtra(EX_LAT, loc.latitude).putExtra(EX_LNG, loc.longitude)
                            .putExtra(EX_LATMC, mc.getLatitudeE6()).putExtra(EX_LNGMC, mc.getLongitudeE6())
                    );
                    finish();
                }else {
                    inputAddr.setError(getString(R.string.rg_errinputaddr));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        //mapView 生命周期
        mMapView.onPause();
        // Locating starts again on resume.
        if(mLocClient != null) mLocClient.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        //mapView 生命周期
        mMapView.onResume();

        // Every return to this screen shows the wait dialog and starts locating again, matching
        // the stop in onPause.
        onLocateMeClicked(null);
    }

    /**
     * The client is created once and reused; later calls only start it again.
     */
    private void onLocateMeClicked(View view) {
        UiUtils.ShowWaitDialog(this);

        if(mLocClient == null) {
            mLocClient = LocationUtil.createLocationClient(this, this);
        }
        //onResume中调用此方法
        mLocClient.start();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // The fix is stored in Api first, and the map is recentred from that stored value.
        Api.setLatLng(location);
        // The wait dialog is hidden only when the map is available; otherwise it stays up until a
        // later fix.
        if(mMapView.getMap() != null) {
            MapStatus mMapStatus = new MapStatus.Builder().target(Api.getLatLng()).zoom(18).build();
            mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus));

            UiUtils.HideWaitDialog();
        }
    }
}
