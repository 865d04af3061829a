/*
 * Shows one order's details in OrderDetailFragment and, when opened with EX_ACTION_ON, an
 * accept/decline bar whose buttons both call onAcceptClicked. In that mode the loaded order must
 * have status 1; otherwise a toast is shown and the screen closes.
 */
package melvelix.com.mechcard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import org.json.JSONObject;

public class OrderDetailActivity extends AppCompatActivity {

    public static final String EX_ID = "ex_id";
    public static final String EX_ACTION_ON = "ex_action_on";

    private int oid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderdetail);
        // A missing EX_ID reads as order 0.
        oid = getIntent().getIntExtra(EX_ID,0);
        findViewById(R.id.l_action).setVisibility(getIntent().getBooleanExtra(EX_ACTION_ON,false)?View.VISIBLE:View.GONE);
        OrderDetailFragment.LoadListener loadListener = new OrderDetailFragment.LoadListener() {
            @Override
            public void onLoaded(Fragment fragment, JSONObject data) {
                if(data.optInt("status") != 1){
                    UiUtils.ShowToast(OrderDetailActivity.this,R.string.hm_ordergone);
                    finish();
                }
            }
        };
        // The load listener is passed only with actions on, so a read-only view stays open
        // whatever the status.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.l_content, OrderDetailFragment.newInstance(oid,null,
                        !getIntent().getBooleanExtra(EX_ACTION_ON,false)?null:loadListener))
                .commitAllowingStateLoss();
    }

    public void onAcceptClicked(View view) {
        // Both buttons share this handler, and the tapped view's id decides between accept and
        // decline.
        boolean accept = view.getId() == R.id.btn_accept;
        Api.AcceptOrderPlan(this, new Api.IListener<String>() {
            @Override
            public boolean onResult(boolean success, String msg, String obj) {
                // Closes only when the call succeeds and returns a message, which is shown as a
                // toast.
                if(success && obj != null) {
                    UiUtils.ShowToast(OrderDetailActivity.this, obj);
                    finish();
                }
                return true;
            }
        },oid,accept);
    }
}
