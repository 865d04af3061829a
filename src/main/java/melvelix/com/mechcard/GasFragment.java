/*
 * Lists nearby stations in a pull-to-refresh list; tapping a row passes its coordinates, name and
 * address to UiUtils.OpenBaiduMap. A pull-down, including the one made when the view is built,
 * first starts location. onReceiveLocation then stores the fix in Api and loads the list, so that
 * load waits for a fix. A pull-up loads at once with whatever location Api already holds. Each row
 * shows the name, the decoded fuel flags, the address and the distance from the stored location.
 */
package melvelix.com.mechcard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.baidu.mapapi.utils.DistanceUtil;
import com.bumptech.glide.Glide;
import com.melvelix.libs.LocationUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GasFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GasFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView>, LocationUtil.LocationListener {


    private static final String ARG_GASTYPE = "gas_type";
    private PullToRefreshListView listView;
    private QuickAdapter<JSONObject> adapter;
    private LocationClient mLocClient;
    private int mGasType = 1;

    public GasFragment() {
        // Required empty public constructor
    }

    public static GasFragment newInstance(int type) {
        GasFragment fragment = new GasFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GASTYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGasType = getArguments().getInt(ARG_GASTYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gas, container, false);

        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject obj = (JSONObject) parent.getAdapter().getItem(position);
                // Longitude is passed before latitude here, the reverse of the LatLng order used
                // for the distance below.
                UiUtils.OpenBaiduMap(getActivity(), obj.optDouble("longitude"), obj.optDouble("latitude"), obj.optString("name"), obj.optString("address"));
            }
        });
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter = new QuickAdapter<JSONObject>(getActivity(), R.layout.listitem_gas) {
            @Override
            protected void convert(BaseAdapterHelper helper, JSONObject item) {
                // Only rows that carry an image key start a Glide load, which shows the default
                // icon until the image arrives.
                if (item.has("image")) {
                    Glide.with(GasFragment.this).load(Api.GetImageUrl(item.optString("image"), true)).placeholder(R.mipmap.ic_defgas).fitCenter().into((ImageView) helper.getView(R.id.iv_image));
                }
                helper.setText(R.id.tv_name, item.optString("name"));
                helper.setText(R.id.tv_type, getGasType(item.optInt("fuel")));
                helper.setText(R.id.tv_address, item.optString("address"));
                // Distance to the location last stored through Api.setLatLng. Values over 1000 are
                // divided by 1000 and shown with two decimals, so 2345 gives "2.35km". Values
                // under 100 get a fixed label, and the rest keep two decimals with the metre
                // suffix.
                double dis = DistanceUtil.getDistance(new LatLng(item.optDouble("latitude"), item.optDouble("longitude")), Api.getLatLng());
                if (dis > 1000) {
                    helper.setText(R.id.tv_distance, String.format("%.2fkm", dis / 1000));
                } else if (dis < 100) {
                    helper.setText(R.id.tv_distance, "<100米");
                } else {
                    helper.setText(R.id.tv_distance, String.format("%.2f米", dis));
                }
            }
        });

        onPullDownToRefresh(listView);
        return view;
    }

    /**
     * Decodes a bit flag in which array entry i is included when bit i+1 is set, so bit 0 is never
     * read. For flag 6 (binary 110), bits 1 and 2 match entries 0 and 1, which are joined with
     * commas. Each name is appended with a leading comma, and substring(1) drops the first one.
     * When no bit matches, the result is null.
     */
    private String getGasType(int gasTypeFlag) {
        StringBuilder sb = new StringBuilder();
        String[] gastypes = getResources().getStringArray(R.array.arr_gastype);
        for (int i = 0; i < gastypes.length; i++) {
            if ((1 << (i + 1) & gasTypeFlag) != 0) {
                sb.append(',').append(gastypes[i]);
            }
        }
        return sb.length() > 1 ? sb.substring(1) : null;
    }

    /**
     * Turns the stored location into map coordinates with CoordUtil.ll2mc and passes their E6
     * values as Doubles; both stay null when no location is known yet. The refresh view's tag is
     * passed as the last argument, and the view and adapter go to Api.PullToRefreshListener.
     */
    protected void doLoad(PullToRefreshBase<ListView> refreshView) {
        UiUtils.ShowWaitDialog(getActivity());
        Double latm = null;
        Double lngm = null;
        if (Api.getLatLng() != null) {
            GeoPoint pt = CoordUtil.ll2mc(Api.getLatLng());
            latm = pt.getLatitudeE6();
            lngm = pt.getLongitudeE6();
        }
        Api.GetGasList(getActivity(), new Api.PullToRefreshListener(refreshView, adapter), null, latm, lngm, (Integer) refreshView.getTag());
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The tag is cleared here and again in onReceiveLocation, so the load that follows the fix
        // is sent with a null tag.
        refreshView.setTag(null);
        if (null == mLocClient) {
            // The location client is created once, on the first pull-down, and reused after that.
            mLocClient = LocationUtil.createLocationClient(getActivity(), this);
        }
        mLocClient.start();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        doLoad(refreshView);
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        Api.setLatLng(bdLocation);
        // The fix is stored even while the fragment is detached, but the list is reloaded only
        // while the fragment is added.
        if (isAdded()) {
            listView.setTag(null);
            doLoad(listView);
        }
    }
}
