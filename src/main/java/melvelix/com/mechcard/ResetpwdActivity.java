/*
 * Resets the password for a mobile number in two steps. onSmsCodeClicked checks that the number
 * has 11 characters, starts the button's countdown and requests a pin with the flag true.
 * onSubmitClicked checks the fields in order and sends the mobile, the new password and the pin.
 * On success it shows a toast and closes the screen.
 */
package melvelix.com.mechcard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melvelix.libs.view.TimedButton;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import org.json.JSONObject;

public class ResetpwdActivity extends AppCompatActivity {

    private EditText etMobile;
    private EditText etPassword;
    private EditText etPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpwd);

        etMobile = (EditText) findViewById(R.id.et_mobile);
        etPassword = (EditText) findViewById(R.id.et_password);
        etPin = (EditText) findViewById(R.id.et_pin);
    }

    public void onSmsCodeClicked(View view) {
        String mobile = etMobile.getText().toString();
        // A wrong length is reported as a toast here, while submit marks the field with setError
        // instead.
        if(mobile.length() != 11) {
            UiUtils.ShowToast(this, getString(R.string.err_invalidmobile));
            etMobile.requestFocus();
            return;
        }

        ((TimedButton) view).startCount();

        // No wait dialog is shown around this request; only a successful result produces a toast.
        Api.GetPin(this, mobile, true, new Api.IListener<JSONObject>() {
            @Override
            public boolean onResult(boolean success, String msg, JSONObject obj) {
                if(success) {
                    UiUtils.ShowToast(ResetpwdActivity.this, getString(R.string.sms_sended));
                }

                return true;
            }
        });
    }

    /**
     * Each check stops at the first empty or mismatched field. The repeated password is read from
     * the layout on each press rather than kept in a field.
     */
    public void onSubmitClicked(View view) {
        EditText etRepwd = (EditText) findViewById(R.id.et_repwd);

        if(etMobile.getText().length() != 11) {
            etMobile.setError(getString(R.string.err_invalidmobile));
            etMobile.requestFocus();
        }else if(TextUtils.isEmpty(etPin.getText())) {
            etPin.setError(getString(R.string.err_invalidpin));
            etPin.requestFocus();
        }else if(TextUtils.isEmpty(etPassword.getText())) {
            etPassword.setError(getString(R.string.err_invalidpassword));
            etPassword.requestFocus();
        }else if(TextUtils.isEmpty(etRepwd.getText())) {
            etRepwd.setError(getString(R.string.err_invalidpassword));
            etRepwd.requestFocus();
        }else if(!etPassword.getText().toString().equals(etRepwd.getText().toString())) {
            UiUtils.ShowToast(this, getString(R.string.err_invalidpassmatch));
        }else {
            UiUtils.ShowWaitDialog(this);

            Api.ResetPassword(this, etMobile.getText().toString(), etPassword.getText().toString(),
                    etPin.getText().toString(), new Api.IListener<JSONObject>() {
                        @Override
                        public boolean onResult(boolean success, String msg, JSONObject obj) {
                            UiUtils.HideWaitDialog();

                            // The wait dialog is hidden for every result, but the screen closes
                            // only on success, so the user can correct the fields and retry.
                            if(success) {
                                UiUtils.ShowToast(ResetpwdActivity.this, getString(R.string.repwd_sucess));

                                finish();
                            }

                            return true;
                        }
                    });
        }
    }
}
