/*
 * Lets a mechanic view and edit their profile, starting from a JSON object passed in the launching
 * Intent and sending the edited values through Api.EditMech. Values picked in dialogs are kept as
 * view tags rather than fields: tvTrailer holds an Integer index, tvFuel a boolean[], tvVendors a
 * comma-wrapped string, tvWorkts an int[] of {open, close}, and tvAddress a double[] of four
 * coordinates. onCreate seeds some of these tags, the onSelect* handlers and onActivityResult
 * replace them, and onSubmitClicked reads them all back when the text fields pass validation.
 */
package melvelix.com.mechcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melvelix.libs.Utils;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileMechActivity extends AppCompatActivity {
    /**
     * Intent extra key whose value must be the profile as a JSON string.
     */
    public final static String ARG_DATA = "arg_data";
    private JSONObject data;
    private EditText etName, etPhone, etBank, etBankName, etBankId, etScope;
    private TextView tvAddress, tvTrailer, tvFuel, tvVendors, tvWorkts;
    /**
     * Request code that onActivityResult uses to recognise the address picker's reply.
     */
    private static final int REQUEST_LOCATION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_mech);
        // A missing or malformed extra falls back to an empty object, so every optString below
        // yields "" and the has() checks skip their fields.
        try {
            data = new JSONObject(getIntent().getStringExtra(ARG_DATA));
        } catch (Exception e) {
            data = new JSONObject();
        }

        etName = (EditText) findViewById(R.id.et_name);
        etPhone = (EditText) findViewById(R.id.et_phone);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvTrailer = (TextView) findViewById(R.id.tv_trailer);
        tvFuel = (TextView) findViewById(R.id.tv_fuel);
        tvVendors = (TextView) findViewById(R.id.tv_vendors);
        tvWorkts = (TextView) findViewById(R.id.tv_workts);
        etBank = (EditText) findViewById(R.id.et_bank);
        etBankName = (EditText) findViewById(R.id.et_bankname);
        etBankId = (EditText) findViewById(R.id.et_bankid);
        etScope = (EditText) findViewById(R.id.et_scope);

        etName.setText(data.optString("name"));
        etPhone.setText(data.optString("mobile"));
        etBank.setText(data.optString("bankName"));
        etBankName.setText(data.optString("bankUsername"));
        etBankId.setText(data.optString("bankAccount"));
        etScope.setText(data.optString("scope"));
        if (data.has("address"))
            tvAddress.setText(data.optString("address"));
        if (data.has("trailable"))
            tvTrailer.setText(getResources().getStringArray(R.array.arr_tailer)[data.optInt("trailable")]);
        // Times are stored as hour*100+minute; e.g. 830 and 2000 format to "0830 - 2000", the
        // inserts at 2 and 10 give "08:30 - 20:00". The tvWorkts tag is not set here, only by
        // onSelectWorkts.
        if (data.has("openTs") && data.has("closeTs"))
            tvWorkts.setText(new StringBuffer(String.format("%04d - %04d", data.optInt("openTs"), data.optInt("closeTs")))
                    .insert(2, ':').insert(10, ":"));
        String[] gas = getResources().getStringArray(R.array.arr_gastype);
        // fuel bit 1 -> first gas type, bit 2 -> second gas type
        boolean[] selected = new boolean[]{(data.optInt("fuel", 0) & (1 << 1)) != 0, (data.optInt("fuel", 0) & (1 << 2)) != 0};
        // Always set here, so onSubmitClicked can read this boolean[] without a null check.
        tvFuel.setTag(selected);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.length; i++)
            if (selected[i]) sb.append(" ").append(gas[i]);
        tvFuel.setText(sb.length() == 0 ? "请选择" : sb.substring(1));
        // Kept as the raw string so onSelectVendors can test membership with ",name," lookups.
        tvVendors.setTag(data.optString("vendors"));

        int count = 0;
        try {
            // If parsing throws, count stays 0 and the label shows the placeholder.
            count = Utils.String2List(data.optString("vendors"), ",", String.class, false).size();
        } catch (Exception e) {
        }
        tvVendors.setText(count == 0 ? "请选择" : String.format("共选择 %d 项", count));
    }

    public void onSelectTailer(View view) {
        new AlertDialog.Builder(this)
                .setTitle("选择拖车能力")
                .setItems(R.array.arr_tailer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen index is kept as the tag and sent on submit as the trailer
                        // value.
                        String txt = getResources().getStringArray(R.array.arr_tailer)[which];
                        TextView tv = (TextView) findViewById(R.id.tv_trailer);
                        tv.setText(txt);
                        tv.setTag(which);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void onSelectFuel(View view) {
        final String[] gas = getResources().getStringArray(R.array.arr_gastype);
        final boolean[] selected = new boolean[]{false, false};
        // Copies the current choices into a fresh array and makes that array the tag, so the
        // dialog's listener edits the tag in place and each tick is kept even if the dialog is
        // dismissed without a button.
        if (tvFuel.getTag() != null) System.arraycopy(tvFuel.getTag(), 0, selected, 0, selected.length);
        tvFuel.setTag(selected);
        new AlertDialog.Builder(this)
                .setTitle("选择可维修发动机类型")
                .setMultiChoiceItems(R.array.arr_gastype, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Label is rebuilt on every toggle from the full array, joining names with
                        // single spaces.
                        selected[which] = isChecked;
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < selected.length; i++)
                            if (selected[i]) sb.append(" ").append(gas[i]);
                        tvFuel.setText(sb.length() == 0 ? "请选择" : sb.substring(1));
                    }
                })
                .show();
    }

    public void onSelectVendors(View view) {
        // The wait dialog is hidden in the callback whether or not the request succeeded.
        UiUtils.ShowWaitDialog(this);
        Api.GetVendors(this, new Api.IListener<JSONArray>() {
            @Override
            public boolean onResult(boolean success, String msg, JSONArray obj) {
                UiUtils.HideWaitDialog();
                if (success) {
                    final String s = (String) tvVendors.getTag();
                    final CharSequence[] choices = new CharSequence[obj.length()];
                    final boolean[] selected = new boolean[obj.length()];
                    for (int i = 0; i < obj.length(); i++) {
                        choices[i] = obj.optString(i);
                        // Membership test needs the tag in ",A,B," form; e.g. tag ",A,B,"
                        // pre-checks "A" but not "AB".
                        selected[i] = s == null ? false : s.contains("," + choices[i] + ",");
                    }
                    new AlertDialog.Builder(ProfileMechActivity.this)
                            .setTitle("选择可维修车辆品牌")
                            .setMultiChoiceItems(choices, selected, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    selected[which] = isChecked;

                                    int count = 0;
                                    StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < selected.length; i++)
                                        if (selected[i]) {
                                            // Each chosen name is preceded by a comma and a
                                            // trailing comma is added below, so picks A and C give
                                            // ",A,C,", and clearing all gives ",".
                                            sb.append(",").append(choices[i]);
                                            ++count;
                                        }
                                    tvVendors.setText(count == 0 ? "请选择" : String.format("共选择 %d 项", count));
                                    tvVendors.setTag(sb.append(',').toString());
                                }
                            })
                            .show();
                }

                return true;
            }
        });
    }

    public void onSelectWorkts(View view) {
        // The pickers always start at 08:30 and 20:00, not at the currently saved hours.
        final View layout = getLayoutInflater().inflate(R.layout.dlg_2timer, null);
        final TimePicker start = (TimePicker) layout.findViewById(R.id.tp_start);
        start.setIs24HourView(true);
        start.setCurrentHour(8);
        start.setCurrentMinute(30);
        final TimePicker end = (TimePicker) layout.findViewById(R.id.tp_end);
        end.setIs24HourView(true);
        end.setCurrentHour(20);
        end.setCurrentMinute(0);
        final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this)
                .setTitle("Select TIME")
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The listener is attached after show() and replaces the default one, so an invalid range
        // leaves the dialog open; with setCancelable(false) only OK with a valid range or Cancel
        // closes it.
        dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hour*100+minute encoding as openTs/closeTs; e.g. 8:30 becomes 830.
                final int s = start.getCurrentHour() * 100 + start.getCurrentMinute(),
                        e = end.getCurrentHour() * 100 + end.getCurrentMinute();
                // An end time equal to or earlier than the start is rejected, so ranges cannot
                // cross midnight.
                if (s >= e) UiUtils.ShowToast(ProfileMechActivity.this,
                        getString(R.string.rg_errtimerange));
                else {
                    tvWorkts.setTag(new int[]{s, e});
                    tvWorkts.setText(String.format("%02d:%02d - %02d:%02d", s / 100, s % 100, e / 100, e % 100));
                    dlg.dismiss();
                }
            }
        });
    }

    public void onSelectAddress(View view) {
        startActivityForResult(new Intent(this, SelectAddrActivity.class), REQUEST_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_LOCATION:
                    tvAddress.setText(data.getStringExtra(SelectAddrActivity.EX_ADDR));
                    // Index order lat, lng, latmc, lngmc must match the reads in onSubmitClicked;
                    // absent extras become 0.
                    tvAddress.setTag(new double[]{data.getDoubleExtra(SelectAddrActivity.EX_LAT, 0),
                            data.getDoubleExtra(SelectAddrActivity.EX_LNG, 0),
                            data.getDoubleExtra(SelectAddrActivity.EX_LATMC, 0),
                            data.getDoubleExtra(SelectAddrActivity.EX_LNGMC, 0)});
                    break;
            }
        }
    }

    public void onSubmitClicked(View view) {
        // Fields are checked in this order and only the first empty one gets an error and focus;
        // scope, address and the picker values are not required.
        if (etName.getText().length() == 0) {
            etName.setError(getString(R.string.rg_errname));
            etName.requestFocus();
        } else if (etPhone.getText().length() == 0) {
            etPhone.setError(getString(R.string.rg_errphone));
            etPhone.requestFocus();
        } else if (etBank.getText().length() == 0) {
            etBank.setError(getString(R.string.rg_errbank));
            etBank.requestFocus();
        } else if (etBankId.getText().length() == 0) {
            etBankId.setError(getString(R.string.rg_errbankaccount));
            etBankId.requestFocus();
        } else if (etBankName.getText().length() == 0) {
            etBankName.setError(getString(R.string.rg_errbankname));
            etBankName.requestFocus();
        } else {
            // A null tag sends null to the API, meaning no time range was picked in this session.
            final Integer ots = tvWorkts.getTag() == null ? null : ((int[]) tvWorkts.getTag())[0],
                    cts = tvWorkts.getTag() == null ? null : ((int[]) tvWorkts.getTag())[1];
            final Double la = tvAddress.getTag() == null ? null : ((double[]) tvAddress.getTag())[0],
                    ln = tvAddress.getTag() == null ? null : ((double[]) tvAddress.getTag())[1],
                    la_ = tvAddress.getTag() == null ? null : ((double[]) tvAddress.getTag())[2],
                    ln_ = tvAddress.getTag() == null ? null : ((double[]) tvAddress.getTag())[3];
            int fuel = 0;
            boolean[] tfuel = (boolean[]) tvFuel.getTag();
            // Inverse of the decoding in onCreate: index 0 sets bit 1 (2), index 1 sets bit 2 (4),
            // so both give 6.
            for (int i = 0; i < tfuel.length; i++) if (tfuel[i]) fuel += 1 << (1 + i);

            UiUtils.ShowWaitDialog(this);
            Api.EditMech(this, new Api.IListener<JSONObject>() {
                @Override
                public boolean onResult(boolean success, String msg, JSONObject obj) {
                    UiUtils.HideWaitDialog();
                    // On failure the screen stays open with its edits; on success it closes after
                    // the toast.
                    if (success) {
                        UiUtils.ShowToast(ProfileMechActivity.this, getString(R.string.pd_savesucc));
                        finish();
                    }

                    return true;
                }
            }, etName.getText().toString(), etPhone.getText().toString(), tvAddress.getText().toString(),
                    ots, cts, (Integer) tvTrailer.getTag(), fuel, (String) tvVendors.getTag(),
                    la, ln, la_, ln_, etBank.getText().toString(), etBankName.getText().toString(),
                    etBankId.getText().toString(), etScope.getText().toString());
        }
    }
}
