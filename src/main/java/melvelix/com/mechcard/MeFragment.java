/*
 * Shows the signed-in user's profile, inflating a driver or mechanic layout by role and filling it
 * from Api.GetUserInfo each time the fragment resumes. Both layouts share one set of view lookups,
 * so views absent from the inflated layout come back null, and each setter is guarded by a null
 * check. The loaded object is kept in info and handed as JSON text to the profile screen opened
 * from the title bar. That tap does nothing until a load has succeeded. getGasType and getVendors
 * turn raw fields into display text.
 */
package melvelix.com.mechcard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvelix.libs.view.TitleBar;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.Config;
import melvelix.com.mechcard.utils.UiUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class MeFragment extends Fragment {

    private ImageView ivImage;
    private TextView tvName;
    private TextView tvPhone;
    private TextView tvSex;
    private TextView tvAge;
    private TextView tvDriveAge;
    private TextView tvCarNo;
    private TextView tvNameM;
    private TextView tvPhoneM;
    private TextView tvAddressM;
    private TextView tvTrailerM;
    private TextView tvFuelM;
    private TextView tvVendorsM;
    private TextView tvWorktsM;
    private TextView tvBankM;
    private TextView tvScopeM;

    public static MeFragment newInstance() {
        MeFragment fragment = new MeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Latest user-info object from the server; it stays null until the first successful load,
     * which is what the title-bar handler checks before opening the profile screen.
     */
    private JSONObject info;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(Api.GetRole() == Api.ROLE_DRIVER?R.layout.fragment_me_driver:R.layout.fragment_me_mech, container, false);
        ivImage = (ImageView) view.findViewById(R.id.iv_image);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        tvSex = (TextView) view.findViewById(R.id.tv_sex);
        tvAge = (TextView) view.findViewById(R.id.tv_age);
        tvDriveAge = (TextView) view.findViewById(R.id.tv_driveage);
        tvCarNo = (TextView) view.findViewById(R.id.tv_carno);
        //mech
        tvNameM = (TextView) view.findViewById(R.id.tv_namem);
        tvPhoneM = (TextView) view.findViewById(R.id.tv_phonem);
        tvAddressM = (TextView) view.findViewById(R.id.tv_addressm);
        tvTrailerM = (TextView) view.findViewById(R.id.tv_trailerm);
        tvFuelM = (TextView) view.findViewById(R.id.tv_fuelm);
        tvVendorsM = (TextView) view.findViewById(R.id.tv_vendorsm);
        tvWorktsM = (TextView) view.findViewById(R.id.tv_worktsm);
        tvBankM = (TextView) view.findViewById(R.id.tv_bankm);
        tvScopeM = (TextView) view.findViewById(R.id.tv_scopem);
        view.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity is finished before the login screen starts, so going back from
                // login does not return to it.
                getActivity().finish();
                Config.Exit();
                startActivity(new Intent(getActivity(),LoginActivity.class));
            }
        });
        view.findViewById(R.id.btn_changepwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(),ChangepwdActivity.class));
            }
        });
        TitleBar titleBar = (TitleBar) view.findViewById(R.id.titleBar);
        titleBar.setOnRightClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(info != null) startActivity(
                        new Intent(getActivity(),Api.GetRole() == Api.ROLE_DRIVER?ProfileDriverActivity.class:ProfileMechActivity.class)
                        .putExtra("arg_data",info.toString())
                );
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made while another screen was on top appear on
        // return.
        UiUtils.ShowWaitDialog(getActivity());
        Api.GetUserInfo(getActivity(), new Api.IListener<JSONObject>() {
            @Override
            public boolean onResult(boolean success, String msg, JSONObject obj) {
                UiUtils.HideWaitDialog();
                // isAdded skips a reply that arrives after the fragment was detached, since
                // getString and getResources need an attached host.
                if(success && isAdded()){
                    info = obj;
                    Calendar cal=Calendar.getInstance();
                    if(ivImage != null) Glide.with(MeFragment.this)
                            .load(Api.GetImageUrl(obj.optString("image"), true))
                            .placeholder(R.mipmap.ic_defface)
                            .centerCrop()
                            .into(ivImage);

                    if(tvName != null) tvName.setText(getString(R.string.me_lab_name, obj.optString("name")));
                    if(tvPhone != null) tvPhone.setText(getString(R.string.me_lab_phone, obj.optString("mobile")));
                    // sex is used as an index into arr_sex, and the line is filled only when the
                    // key is present.
                    if(tvSex != null && obj.has("sex")) tvSex.setText(getString(R.string.me_lab_sex, getResources().getStringArray(R.array.arr_sex)[obj.optInt("sex")]));
                    // Expects birthday and driveDate as integers built like today's value here,
                    // year*10000 + month*100 + day, so the low four digits are month and day and
                    // dividing the difference by 10000 counts completed years. Example: today
                    // Y-01-01 gives Y*10000+101; a value of (Y-30)*10000+1231 gives a difference
                    // of 298870, so the result is 29, because that year's month-day has not been
                    // reached.
                    if(tvAge != null && obj.has("birthday")) tvAge.setText(getString(R.string.me_lab_age,
                            (cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + cal.get(Calendar.DATE) - obj.optInt("birthday")) / 10000 ));
                    if(tvDriveAge != null && obj.has("driveDate")) tvDriveAge.setText(getString(R.string.me_lab_driveage,
                            (cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + cal.get(Calendar.DATE) - obj.optInt("driveDate")) / 10000 ));
                    // The car line is filled only when "car" holds an object; a driver with no car
                    // gets null there.
                    if(tvCarNo != null && obj.optJSONObject("car") != null) tvCarNo.setText(getString(R.string.me_lab_carno, obj.optJSONObject("car").optString("carNo")));

                    //mech
                    if(tvNameM != null) tvNameM.setText(getString(R.string.me_labm_name, obj.optString("name")));
                    if(tvPhoneM != null) tvPhoneM.setText(getString(R.string.me_labm_phone, obj.optString("mobile")));
                    if(tvAddressM != null) tvAddressM.setText(getString(R.string.me_labm_address, obj.optString("address")));
                    // trailable defaults to 0 when absent and indexes arr_tailer.
                    if(tvTrailerM != null) tvTrailerM.setText(getString(R.string.me_labm_trailer, getResources().getStringArray(R.array.arr_tailer)[obj.optInt("trailable",0)]));
                    if(tvFuelM != null) tvFuelM.setText(getString(R.string.me_labm_fuel, getGasType(obj.optInt("fuel"))));
                    if(tvVendorsM != null) tvVendorsM.setText(getString(R.string.me_labm_vendors, getVendors(obj.optString("vendors"))));
                    // openTs and closeTs are times stored as HHMM integers, split by /100 and
                    // %100; for example 830 formats as 08:30.
                    int ots = obj.optInt("openTs");
                    int cts = obj.optInt("closeTs");
                    if(tvWorktsM != null) tvWorktsM.setText(getString(R.string.me_labm_workts, String.format("%02d:%02d - %02d:%02d",ots / 100,ots % 100,cts / 100,cts % 100)));
                    if(tvBankM != null) tvBankM.setText(getString(R.string.me_labm_bank, obj.optString("bankName"),obj.optString("bankUsername"),obj.optString("bankAccount")));
                    if(tvScopeM != null) tvScopeM.setText(getString(R.string.me_labm_scope, obj.optString("scope")));
                }
                return true;
            }
        });
    }

    /**
     * Maps a bit mask to names: bit i+1 selects arr_gastype[i], and bit 0 is never read. For type
     * 6 (binary 110), bits 1 and 2 give the first two names joined by a comma once the leading
     * comma is cut off. With no matching bit set, the result is null.
     */
    private String getGasType(int type){
        StringBuilder sb = new StringBuilder();
        String[] gastypes = getResources().getStringArray(R.array.arr_gastype);
        for(int i = 0;i < gastypes.length;i++){
            if((type & 1 << (i + 1)) != 0) sb.append(',').append(gastypes[i]);
        }
        return sb.length() > 1?sb.substring(1):null;
    }
    /**
     * Drops the first and last character, so a three-character value keeps only its middle one;
     * null or anything shorter than three characters gives an empty string.
     */
    private String getVendors(String vendors){
        return vendors != null && vendors.length() >= 3? vendors.substring(1,vendors.length() - 1):"";
    }
}
