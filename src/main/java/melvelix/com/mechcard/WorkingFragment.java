/*
 * Shows a paged, pull-to-refresh list of orders and opens the detail screen for a tapped row,
 * passing the order id. Loading goes through Api.GetOrdersList with an Api.PullToRefreshListener,
 * which clears the adapter on a fresh load, appends each page and keeps the next page number in
 * the list view's tag. Each row shows an order number, the driver's avatar, the car number, the
 * planned time, the address and a status label.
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

public class WorkingFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView> {
    private PullToRefreshListView listView;
    private QuickAdapter<JSONObject> adapter;

    public static WorkingFragment newInstance() {
        WorkingFragment fragment = new WorkingFragment();
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_working, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                JSONObject obj = (JSONObject) parent.getAdapter().getItem(position);
                startActivity(new Intent(getActivity(), OrderDetailActivity.class)
                        .putExtra(OrderDetailActivity.EX_ID, obj.optInt("id")));
            }
        });
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter = new QuickAdapter<JSONObject>(getActivity(), R.layout.listitem_working) {
            // Order number: createts (seconds, hence times 1000) formatted as yyMMdd, then the id
            // padded to six digits, so id 42 ends in 000042.
            @Override protected void convert(BaseAdapterHelper helper, JSONObject item) {
                // 订单编号
                String udid = String.format("%s%06d",
                        Utils.Date2String("yyMMdd", item.optInt("createts") * 1000L),
                        item.optInt("id"));
                // 头像
                JSONObject driver = item.optJSONObject("driver");
                // Rows are reused, so both branches set the image view.
                if (!TextUtils.isEmpty(driver.optString("image"))) {
                    Glide.with(WorkingFragment.this)
                            .load(Api.GetImageUrl(driver.optString("image"), true))
                            .placeholder(R.mipmap.ic_defface)
                            .fitCenter().into((ImageView) helper.getView(R.id.iv_image));
                } else {
                    // A reused row must not keep another order's avatar.
                    Glide.clear((View) helper.getView(R.id.iv_image));
                    helper.setImageResource(R.id.iv_image, R.mipmap.ic_defface);
                }
                // 订单号 车辆
                helper.setText(R.id.tv_name, udid + " [" + item.optJSONObject("car").optString("carNo") + "]");
                // 计划时间
                helper.setText(R.id.tv_ts, Utils.Date2String("yyyy-MM-dd HH:mm", item.optInt("planCreatets") * 1000L));
                // 地址
                helper.setText(R.id.tv_address, item.optString("address"));
                helper.setText(R.id.tv_status, Api.GetOrderStatusString(item.optInt("status")));
            }
        });

        // The first load runs as a pull-down, so the list starts empty at page 1.
        onPullDownToRefresh(listView);

        return view;
    }

    protected void doLoad(PullToRefreshBase<ListView> refreshView) {
        UiUtils.ShowWaitDialog(getActivity());
        // The listener is built before getTag is read, and on a fresh load its constructor sets
        // the tag to 1, so page 1 is requested rather than null. The wait dialog is hidden again
        // in the listener's onResult.
        Api.GetOrdersList(getActivity(), new Api.PullToRefreshListener(refreshView, adapter), 1, (Integer) refreshView.getTag());
    }

    @Override public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A null tag makes the new listener clear the adapter, re-enable pull-up and restart at
        // page 1.
        refreshView.setTag(null);
        doLoad(listView);
    }

    @Override public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The tag holds the next page, set after the previous full page; pull-up is turned off
        // once a short page arrives.
        doLoad(refreshView);
    }
}
