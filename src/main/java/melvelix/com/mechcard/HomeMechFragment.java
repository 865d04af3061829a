/*
 * Lists orders in a pull-to-refresh list and reloads it each time the screen resumes. Each row
 * shows the driver's avatar, the car number, the creation time, the address, and either a distance
 * or a failure label depending on planStatus. Tapping a row whose planStatus is 1 opens
 * OrderDetailActivity with the order id and the action flag set; any other status only shows a
 * toast. A pull-down clears the tag before loading, while a pull-up loads with the tag as it
 * stands.
 */
package melvelix.com.mechcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.melvelix.libs.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeMechFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeMechFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView listView;
    private QuickAdapter<JSONObject> adapter;

    public HomeMechFragment() {
        // Required empty public constructor
    }


    public static HomeMechFragment newInstance() {
        HomeMechFragment fragment = new HomeMechFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_mech, container, false);
        listView = (PullToRefreshListView)view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject obj = (JSONObject) parent.getAdapter().getItem(position);
                // Only status 1 counts as open here. The same check in convert decides whether a
                // distance is shown.
                if (obj.optInt("planStatus") == 1) {
                    startActivity(new Intent(getActivity(), OrderDetailActivity.class).putExtra(OrderDetailActivity.EX_ID, obj.optInt("id")).putExtra(OrderDetailActivity.EX_ACTION_ON, true));
                } else {
                    UiUtils.ShowToast(getActivity(), R.string.hm_ordergone);
                }
            }
        });
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter = new QuickAdapter<JSONObject>(getActivity(), R.layout.listitem_waiting) {
            @Override
            protected void convert(BaseAdapterHelper helper, JSONObject item) {
                JSONObject driver = item.optJSONObject("driver");
                // Every item must carry a driver object. A missing or empty image value falls
                // through to the default-avatar branch.
                if (!TextUtils.isEmpty(driver.optString("image"))) {
                    Glide.with(HomeMechFragment.this).load(Api.GetImageUrl(driver.optString("image"), true)).placeholder(R.mipmap.ic_defface).fitCenter().into((ImageView) helper.getView(R.id.iv_image));
                } else {
                    // A reused row must not keep another order's avatar.
                    Glide.clear((View) helper.getView(R.id.iv_image));
                    helper.setImageResource(R.id.iv_image, R.mipmap.ic_defface);
                }
                // Like driver, the car object must be present in every item.
                helper.setText(R.id.tv_name, item.optJSONObject("car").optString("carNo"));
                // planCreatets is read as seconds and multiplied by 1000L to get milliseconds. The
                // long factor matters because 1,500,000,000 times 1000 would overflow an int.
                helper.setText(R.id.tv_ts, Utils.Date2String("yyyy-MM-dd HH:mm", item.optInt("planCreatets") * 1000L));
                helper.setText(R.id.tv_address,item.optString("address"));
                if (item.optInt("planStatus") == 1) {
                    // planDistance is divided by 100 before the same thresholds as in the station
                    // list. So 250000 gives 2500, shown as "2.50km", and 8000 gives 80, shown as
                    // the fixed under-100 label.
                    double dis = item.optDouble("planDistance") / 100;
                    if (dis > 1000) {
                        helper.setText(R.id.tv_distance, String.format("%.2fkm", dis / 1000));
                    } else if (dis < 100) {
                        helper.setText(R.id.tv_distance, "<100米");
                    } else {
                        helper.setText(R.id.tv_distance, String.format("%.2f米", dis));
                    }
                }else {
                    helper.setText(R.id.tv_distance, getString(R.string.hm_acceptfail));
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // Runs the refresh before super.onResume, so every return to the screen clears the tag,
        // shows the wait dialog and reloads the list.
        onPullDownToRefresh(listView);
        super.onResume();
    }

    protected void doLoad(PullToRefreshBase<ListView> refreshView) {
        UiUtils.ShowWaitDialog(getActivity());
        Api.GetOrdersList(getActivity(),new Api.PullToRefreshListener(refreshView, adapter), null, (Integer) refreshView.getTag());
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Clearing the tag sends the request with a null last argument. A pull-up instead passes
        // whatever tag the view holds.
        refreshView.setTag(null);
        doLoad(listView);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        doLoad(refreshView);
    }
}
