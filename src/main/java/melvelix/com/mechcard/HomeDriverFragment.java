/*
 * Shows a map centred on the user's location and starts a new order from the point at the map's
 * centre. Each resume, and each tap on the title bar's right button, shows a wait dialog and
 * starts location. onReceiveLocation stores the fix in Api, animates the map to it at zoom 18 and
 * closes the dialog. The start button reads the map centre at the moment of the tap, so dragging
 * the map picks a different point. The fragment forwards its pause, resume and destroy calls to
 * the map view.
 */
package melvelix.com.mechcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.melvelix.libs.LocationUtil;
import com.melvelix.libs.view.TitleBar;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeDriverFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeDriverFragment extends Fragment implements LocationUtil.LocationListener {

    /**
     * 百度地图
     */
    private MapView mMapView = null;
    /**
     * Created in startLocation on first use and reused after that.
     */
    private LocationClient mLocClient;

    public HomeDriverFragment() {
        // Required empty public constructor
    }


    public static HomeDriverFragment newInstance() {
        HomeDriverFragment fragment = new HomeDriverFragment();
         return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_driver, container, false);
        ((TitleBar)view.findViewById(R.id.titleBar)).setOnRightClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocation();
            }
        });
        mMapView = (MapView)view.findViewById(R.id.map);
        mMapView.showZoomControls(false);
        mMapView.showScaleControl(false);
        view.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current map centre, not the stored fix. It is sent both as a LatLng and
                // as E6 map coordinates from CoordUtil.ll2mc.
                LatLng target = mMapView.getMap().getMapStatus().target;
                GeoPoint pt = CoordUtil.ll2mc(target);
                startActivity(new Intent(getActivity(), NewOrderingActivity.class)
                .putExtra(NewOrderingActivity.EX_LATLNG,target)
                .putExtra(NewOrderingActivity.EX_LATM,pt.getLatitudeE6())
                .putExtra(NewOrderingActivity.EX_LNGM,pt.getLongitudeE6()));
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // Because location restarts on every resume, returning to this screen recentres the map
        // and drops any point picked by dragging.
        startLocation();
    }

    private void startLocation() {
        UiUtils.ShowWaitDialog(getActivity());
        if (mLocClient == null) {
            mLocClient = LocationUtil.createLocationClient(getActivity(), this);
        }
        mLocClient.start();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        Api.setLatLng(location);
        // The fix is stored in Api in every case. The map is moved and the dialog closed only when
        // the map exists and the fragment is added.
        if (mMapView.getMap()!=null&&isAdded()) {
            MapStatus mMapStatus = new MapStatus.Builder()
                    .target(Api.getLatLng())
                    .zoom(18.0f)
                    .build();
            mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus));
            UiUtils.HideWaitDialog();
        }
    }
}
