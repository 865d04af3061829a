/*
 * Signs a user in with an account name and password and opens MainActivity on success. The last
 * account that signed in is kept under "account" in the "config" shared preferences and prefilled
 * on the next start. The screen also links to the reset-password and registration screens.
 */
package melvelix.com.mechcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.Config;
import melvelix.com.mechcard.utils.UiUtils;

import org.json.JSONObject;

/**
 * 登录页面
 */

public class LoginActivity extends AppCompatActivity {


    private EditText et_username;
    private EditText et_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        // Null until a login has succeeded, in which case the field keeps its layout default.
        String account = getSharedPreferences("config", Context.MODE_PRIVATE).getString("account", null);
        if (account != null)
            et_username.setText(account);
    }

    public void onLoginClicked(View view) {
        final String username = et_username.getText().toString();
        // The account must be exactly 11 characters, and which characters they are is not checked.
        // A non-empty password is checked next.
        if (username.length() != 11) {
            et_username.setError(getString(R.string.err_inputphone));
            et_username.requestFocus();
        } else {
            if (et_password.getText().length() == 0){
                et_password.setError(getString(R.string.err_inputpassword));
                et_password.requestFocus();
                return;
            }
            UiUtils.ShowWaitDialog(this);
            Api.Login(this, username, et_password.getText().toString(), new Api.IListener<JSONObject>() {
                @Override
                public boolean onResult(boolean success, String msg, JSONObject obj) {
                    UiUtils.HideWaitDialog();
                    if (success) {
                        // The user object is saved and the account is committed synchronously
                        // before this screen finishes and MainActivity starts.
                        Config.SaveUser(obj);
                        getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("account", username).commit();
                        finish();
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    }
                    return true;
                }
            });
        }
    }

    public void onResetPasswordClicked(View view) {
        startActivity(new Intent(this, ResetpwdActivity.class));
    }

    public void onRegisterClicked(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole process with status 0 rather than just closing this screen.
        System.exit(0);
    }

}
