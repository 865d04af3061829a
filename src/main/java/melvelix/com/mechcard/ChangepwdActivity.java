/*
 * Collects the old password and a new password typed twice, checks them on the device, and sends
 * them to Api.ChangePassword while a wait dialog is shown. On success it shows a toast and closes
 * the screen. On failure it only hides the dialog and stays open.
 */
package melvelix.com.mechcard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import org.json.JSONObject;

public class ChangepwdActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepwd);
    }

    /**
     * Takes a View so it can serve as a click handler. The checks run in field order and stop at
     * the first problem. An empty field gets an error and the focus. If the two new entries
     * differ, a toast is shown. Only when every check passes is the request sent.
     */
    public void onSubmitClicked(View view) {
        final EditText etOld = (EditText) findViewById(R.id.et_oldpwd);
        final EditText etNew = (EditText) findViewById(R.id.et_newpwd);
        final EditText etRe = (EditText) findViewById(R.id.et_repwd);

        if (TextUtils.isEmpty(etOld.getText())) {
            etOld.setError(getString(R.string.err_invalidpassword));
            etOld.requestFocus();
        } else if (TextUtils.isEmpty(etNew.getText())) {
            etNew.setError(getString(R.string.err_invalidpassword));
            etNew.requestFocus();
        } else if (TextUtils.isEmpty(etRe.getText())) {
            etRe.setError(getString(R.string.err_invalidpassword));
            etRe.requestFocus();
        } else if (!etNew.getText().toString().equals(etRe.getText().toString())) {
            UiUtils.ShowToast(this, getString(R.string.err_invalidpassmatch));
        } else {
            UiUtils.ShowWaitDialog(this);
            Api.ChangePassword(this, etOld.getText().toString(), etNew.getText().toString(), new Api.IListener<JSONObject>() {
                @Override
                public boolean onResult(boolean success, String msg, JSONObject obj) {
                    UiUtils.HideWaitDialog();
                    if (success) {
                        UiUtils.ShowToast(ChangepwdActivity.this, "修改密码成功,下次登录请使用新密码");
                        finish();
                    }
                    return true;
                }
            });
        }

    }
}
