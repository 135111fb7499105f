/*
 * Handles sign-in and the first connection. On create it forwards an already logged-in user to
 * ServiceActivity and stops if there is no connectivity. Otherwise it wires the links and login
 * button and loads the encrypted app data into Constants.ServerObject behind a progress dialog.
 * The login response fills Constants.UserObject and, unless the account has expired, builds the
 * VPN profile, records the start sentinel and country, starts the connection, saves the login and
 * moves on. OkHttp callbacks run off the main thread, so toasts, dialogs and navigation are posted
 * with runOnUiThread.
 */
package com.belnenia.belnenia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {

    Context mContext = this;
    private ProgressDialog mProgressDialog;
    Button mLoginButton;
    TextView mUsernameTextView;
    TextView mPasswordTextView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so no items appear.
        return true;
    }

    final void showServiceActivity() {
        startActivity(new Intent(mContext, ServiceActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // dismissLoading skips dismissing while finishing, so the dialog is dismissed here
        // unconditionally.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // A saved login skips this screen; the return keeps the rest of onCreate from running
        // after finish.
        if (SharedPreferenceHelper.isLoggedIn(this)) {
            showServiceActivity();
            return;
        }
        // Without connectivity no views are wired and no request is sent; the dialog's Exit button
        // finishes the activity.
        if (!CheckInternetConnectivity()) return;
        mLoginButton = findViewById(R.id.btnLogin);
        mUsernameTextView = findViewById(R.id.txtUsername);
        mPasswordTextView = findViewById(R.id.txtPassword);
        TextView txtForget = findViewById(R.id.txtForget);
        TextView txtNeedAccount = findViewById(R.id.txtNeedAccount);
        // Both links read their URL from the app data, so they do nothing until that request has
        // succeeded.
        txtForget.setOnClickListener(v -> OpenUrl("ForgetPasswordUrl"));
        txtNeedAccount.setOnClickListener(v -> OpenUrl("ShopUrl"));
        mLoginButton.setOnClickListener(onBtnLoginClicked());
        showLoading();
        // Login depends on this result, since the user callback reads the country from
        // Constants.ServerObject.
        HttpService.getHttpClient().newCall(HttpService.getApplicationData()).enqueue(getServerResponseCallback());

    }

    final okhttp3.Callback getServerResponseCallback() {
        return new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showMessage("Server Error");
                dismissLoading();
            }
            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // The body has already passed through EncryptionInterceptor, so this is the
                    // decrypted JSON, or the raw text when decryption failed.
                    String respStr = response.body().string();
                    Constants.ServerObject = new JSONObject(respStr);
                } catch (Exception e) {
                    showMessage("Server Error");
                } finally {
                    // The dialog is dismissed whether parsing succeeded or not.
                    dismissLoading();
                }
            }
        };
    }

    private okhttp3.Callback getUserResponseCallback() {
        return new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showMessage("auth Failed");
                dismissLoading();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // This response comes from the clear-text client, so the body is parsed as
                    // sent.
                    Constants.UserObject = new JSONObject(response.body().string());
                    // An "Expired" status stops here; the finally block still dismisses the
                    // loading dialog.
                    if (Constants.UserObject.getString("Status").equals("Expired")) {
                        runOnUiThread(LoginActivity.this::showExpired);
                        return;
                    }
                    OpenVPNProvider profileOpenVPN = OpenVPNProvider.getInstance(mContext);
                    // Certificate, CA, private key and config object all come from the user
                    // response; a missing key throws and reports "auth Failed".
                    profileOpenVPN.setUserConfig(Constants.UserObject.getString("OVPNCert"), Constants.UserObject.getString("OVPNCA"),
                            Constants.UserObject.getString("OVPNPrivateKey"), Constants.UserObject.getJSONObject("OVPNConfig"));
                    runOnUiThread(() -> Toast.makeText(mContext, "Successfully! Connecting", Toast.LENGTH_SHORT).show());
                    // TIME "0" tells ConnectedActivity no start time is stored yet, and Country is
                    // what that screen shows; both are stored before connecting.
                    SharedPreferenceHelper.setSharedPreferenceString(mContext, "TIME", "0");
                    // Requires the app data to have loaded; if Constants.ServerObject is null this
                    // throws into the catch below.
                    SharedPreferenceHelper.setSharedPreferenceString(mContext, "Country", Constants.ServerObject.getJSONObject("General").getString("Country"));
                    OpenVPN.Connect(mContext, "BelneNia", profileOpenVPN);
                    // The login is saved only after the connection was started, so an earlier
                    // failure leaves the user logged out.
                    SharedPreferenceHelper.setLoggedIn(mContext, mUsernameTextView.getText().toString(), mPasswordTextView.getText().toString());
                    runOnUiThread(LoginActivity.this::showServiceActivity);
                } catch (Exception e) {
                    showMessage("auth Failed");
                } finally {
                    dismissLoading();
                }

            }
        };
    }

    @NonNull
    private View.OnClickListener onBtnLoginClicked() {
        return v -> {
            showLoading();
            HttpService.getHttpClientClearText().newCall(
                    HttpService.getAuthenticateRequest(
                            mUsernameTextView.getText().toString(),
                            mPasswordTextView.getText().toString()))
                    .enqueue(getUserResponseCallback());
        };
    }

    final void showExpired() {
        new AlertDialog.Builder(mContext)
                .setMessage("Your account has expired")
                .setTitle("Error")
                .setPositiveButton("Recharge", (dialog, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.ServerObject.getJSONObject("General").getString("RechargeUrl"))));
                    } catch (Exception e) {
                    }
                })
                .setNegativeButton("Cancel",
                        (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private void showLoading() {
        // One dialog is reused; a repeated call while it is already showing returns early.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
        }

        mProgressDialog.setCancelable(false);
        if (mProgressDialog.isShowing()) {
            return;
        }

        mProgressDialog.setMessage("Please Wait");
        // Showing a dialog for a finishing activity is skipped.
        if (!isFinishing()) {
            mProgressDialog.show();
        }
    }

    final void dismissLoading() {
        if (mProgressDialog != null) {
            if (!isFinishing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    private void showMessage(final String msg) {
        this.runOnUiThread(() -> Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show());
    }

    private boolean CheckInternetConnectivity() {
        if (!Connectivity.isConnected(mContext)) {
            new AlertDialog.Builder(mContext)
                    .setMessage("No Internet Connectivity")
                    .setTitle("Error")
                    .setPositiveButton("Exit", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    })
                    .create()
                    .show();
            return false;
        }
        return true;
    }

    private void OpenUrl(String propertyName) {
        try {
            // Reads the named URL from the General section; any failure, including app data not
            // yet loaded, makes this a no-op.
            String url = Constants.ServerObject.getJSONObject("General").getString(propertyName);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
        }
    }

}
