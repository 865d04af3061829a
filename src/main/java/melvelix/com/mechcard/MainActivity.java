/*
 * Hosts the bottom tab bar and swaps the matching fragment into the content frame when a tab is
 * checked, with the layout and start tab picked by Api.GetRole(). The driver home tab builds no
 * fragment itself: reloadDriverHome asks the server for an active order id and shows either an
 * order detail or the plain driver home. That check runs on every resume and after a cancellation.
 * When an order detail loads, loadListener puts a cancel action in its title bar, and that action
 * confirms, calls Api.CancelOrder and then reloads the driver home.
 */
package melvelix.com.mechcard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.melvelix.libs.Updater;
import com.melvelix.libs.view.TitleBar;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private FrameLayout lContent;
    private RadioGroup rgTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Api.GetRole() == Api.ROLE_DRIVER?R.layout.activity_main_driver:R.layout.activity_main_mech);
        lContent = (FrameLayout) findViewById(R.id.l_content);
        rgTab = (RadioGroup) findViewById(R.id.rg_tab);
        rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // fragment stays null for the driver home tab and for a home id whose role check
                // fails, so no transaction runs for those cases.
                Fragment fragment = null;

                if(checkedId == R.id.rb_tabme){
                    fragment = MeFragment.newInstance();
                }else if(checkedId == R.id.rb_tabcode){
                    fragment = CodeFragment.newInstance(null);
                }else if(checkedId == R.id.rb_tabgas){
                    fragment = GasFragment.newInstance(0);
                }else if(checkedId == R.id.rb_tabworking){
                    fragment = new WorkingFragment();
                }else if(checkedId == R.id.rb_tabhome_driver && Api.GetRole() == Api.ROLE_DRIVER){
                    // Re-evaluates only when something already fills the frame; on first creation
                    // the frame is empty and the onResume call that follows fills it.
                    if(getSupportFragmentManager().findFragmentById(R.id.l_content) != null) reloadDriverHome();
                }else if(checkedId == R.id.rb_tabhome_mech && Api.GetRole() == Api.ROLE_MECH){
                    fragment = new HomeMechFragment();
                }

                if(fragment != null){
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.l_content,fragment)
                            .commitAllowingStateLoss();
                }
            }
        });
        // Checking the home tab here fires the listener above, so the mechanic home is in place
        // before the first resume, while the driver home waits for onResume.
        rgTab.check(Api.GetRole() == Api.ROLE_MECH?R.id.rb_tabhome_mech:R.id.rb_tabhome_driver);
        new Updater(this, null, true, (Locale) null).start();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so an order placed or ended while another screen was
        // on top is shown; it does nothing unless the driver home tab is checked.
        reloadDriverHome();
        super.onResume();
    }

    /**
     * Picks the driver home content from the server's answer, where a non-null id means an active
     * order. An OrderDetailFragment already shown is reloaded in place with that id, and a
     * HomeDriverFragment already shown is left alone when there is no order, so the fragment is
     * replaced only when the state changes.
     */
    public void reloadDriverHome(){
        if(rgTab.getCheckedRadioButtonId() == R.id.rb_tabhome_driver && Api.GetRole() == Api.ROLE_DRIVER){
            UiUtils.ShowWaitDialog(this);
            Api.ActiveOrdersId(this, new Api.IListener<Integer>() {
                @Override
                public boolean onResult(boolean success, String msg, Integer id) {
                    UiUtils.HideWaitDialog();
                    boolean hasOrder = id != null;
                    Fragment frag = getSupportFragmentManager().findFragmentById(R.id.l_content);
                    if(frag != null && frag instanceof HomeDriverFragment && !hasOrder){
                        Log.v("DIZ","--------- nothing todo");
                    }else if(frag != null && frag instanceof OrderDetailFragment && hasOrder){
                        ((OrderDetailFragment)frag).reload(id);
                        Log.v("DIZ","--------- reload data");
                    }else if(hasOrder){
                        getSupportFragmentManager().beginTransaction().replace(R.id.l_content, OrderDetailFragment.newInstance(id,getString(R.string.title_home_driver_order),loadListener)).commitAllowingStateLoss();
                    }else{
                        getSupportFragmentManager().beginTransaction().replace(R.id.l_content, HomeDriverFragment.newInstance()).commitAllowingStateLoss();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Once an order detail has loaded, reuses its title bar's right slot as the cancel action and
     * shows it only while the order's status is 1.
     */
    private OrderDetailFragment.LoadListener loadListener = new OrderDetailFragment.LoadListener() {
        @Override
        public void onLoaded(Fragment fragment, JSONObject data) {
            TitleBar titleBar = (TitleBar) fragment.getView().findViewById(R.id.titleBar);
            titleBar.setRightText(getString(R.string.hd_cancelorder));
            titleBar.setOnRightClickedListener(cancelOrderClickListener);
            titleBar.hideRight(data.optInt("status") != 1);
        }
    };
    private View.OnClickListener cancelOrderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.hd_canceldlg_title)
                    .setMessage(R.string.hd_canceldlg_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UiUtils.ShowWaitDialog(MainActivity.this);
                            // The cast expects the tapped view's tag to hold the order id as an
                            // Integer.
                            Integer id = (Integer) v.getTag();
                            Api.CancelOrder(MainActivity.this, id, new Api.IListener<JSONObject>() {
                                @Override
                                public boolean onResult(boolean success, String msg, JSONObject obj) {
                                    UiUtils.HideWaitDialog();
                                    if(success){
                                        UiUtils.ShowToast(MainActivity.this,R.string.hd_cancel_succ);
                                        // Reloading lets the active-order check decide again,
                                        // which replaces the detail with the plain driver home
                                        // when no order id comes back.
                                        reloadDriverHome();
                                    }
                                    return true;
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    };
}
