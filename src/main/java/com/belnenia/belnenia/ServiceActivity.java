/*
 * Drives the main screen after login: it loads app and server settings and the user's account data
 * over HTTP into the shared static fields Constants.ServerObject and Constants.UserObject, fills
 * the server spinner and account labels, then starts a VPN connection for the chosen server.
 * Loading runs as a chain: server data is fetched if missing, then user data if missing, then
 * onDataReady binds the screen. A connect click goes through VpnService.prepare to
 * onActivityResult, which downloads the server's profile text; connectOpenVPN parses it, applies
 * mode-specific tunnel settings and stored credentials, and starts the connection. A state
 * listener and a service binding, both attached in onResume and released in onPause, report
 * connection outcomes and supply the handle used to stop the VPN.
 */
package com.belnenia.belnenia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ServiceActivity extends AppCompatActivity {
    /**
     * "Please Wait" dialog for the HTTP loads; created on first use by showLoading and reused
     * afterwards.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Cancelable "Connecting" dialog; cancelling it stops the VPN through disconnect.
     */
    private ProgressDialog mConnectionDialog;
    private FloatingActionButton mMenuButton;
    private TextView mExpireDateText;
    private TextView mRemainingDaysText;
    private TextView mUsernameText;
    private TextView mAdminMessageText;
    private Spinner mServersSpinner;
    private Button mConnectButton;
    /**
     * Field initializers run during construction, so this holds the activity itself, not a wrapped
     * base context.
     */
    private Context mContext = this;
    /**
     * Passed to startActivityForResult and checked in onActivityResult; the click handler also
     * passes it directly when no consent screen is needed.
     */
    private static final int VPN_REQUEST_CODE = 0x4000;
    /**
     * Server entry chosen in onActivityResult; connectOpenVPN reads its Mode and tunnel keys from
     * here.
     */
    private JSONObject mServerToConnect;
    /**
     * Same order as the spinner items, so the spinner's selected position indexes straight into
     * this list.
     */
    private List<JSONObject> mUserServers;
    /**
     * Set just before connectOpenVPN runs; while false, NOTCONNECTED states are ignored, so the
     * error dialog only follows a user-started attempt, and it is cleared after one dialog.
     */
    private boolean isConnectClicked = false;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; disconnect checks it
     * before use.
     */
    protected IOpenVPNServiceInternal mOpenVPNServiceInternal;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mOpenVPNServiceInternal = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mOpenVPNServiceInternal = null;
        }
    };

    /**
     * Registered in onResume and removed in onPause, so only a resumed activity reacts to
     * connection states.
     */
    VpnStatus.StateListener OpenVPNListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            if (level == ConnectionStatus.LEVEL_CONNECTED) {
                // showConnected finishes this activity, and onDestroy then dismisses the
                // connecting dialog.
                showConnected();
            } else if (level == ConnectionStatus.LEVEL_AUTH_FAILED) {
                new AlertDialog.Builder(ServiceActivity.this)
                        .setNegativeButton("Cancel", (dialog1, which) -> dialog1.dismiss())
                        .setMessage("Unable to authenticate you at this moment")
                        .setTitle("Error")
                        .create().show();
            } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                // NOTCONNECTED states that arrive without a connect click in progress are dropped
                // here.
                if (!isConnectClicked)
                    return;

                dismissConnecting();
                isConnectClicked = false;
                new AlertDialog.Builder(ServiceActivity.this)
                        .setMessage("Unable connect to the VPN gateway")
                        .setTitle("Error")
                        .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                        .show();
            }
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };

    /**
     * Asks the bound service to stop the VPN; does nothing when the service is not bound, and any
     * exception is only printed.
     */
    private void disconnect() {
        try {
            if(mOpenVPNServiceInternal!=null){
                mOpenVPNServiceInternal.stopVPN(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * vpnData is the profile text downloaded in onActivityResult; it is adjusted, parsed into a
     * VpnProfile and handed to OpenVPN.Connect together with the stored credentials.
     */
    void connectOpenVPN(String vpnData) {
        try {
            // Shadowsocks modes route OpenVPN through the local port
            if(mServerToConnect != null && mServerToConnect.has("Mode")){
                switch (mServerToConnect.getString("Mode")){
                    case "ss-tunnel":
                        vpnData += "remote 127.0.0.1 11194 tcp\n";
                        break;
                    case "ss-proxy":
                        vpnData += "socks-proxy 127.0.0.1 11194\n";
                        break;
                }
            }

            // getBytes uses the platform default charset; the reader then feeds the text to the
            // parser line by line.
            ByteArrayInputStream bais = new ByteArrayInputStream(vpnData.getBytes());
            BufferedReader br = new BufferedReader(new InputStreamReader(bais));

            ConfigParser cp = new ConfigParser();
            cp.parseConfig(br);

            VpnProfile vp = cp.convertProfile(); // retrieve and prepare VpnProfile
            // Credentials come from the stored login and are empty strings when none are stored.
            vp.mUsername = SharedPreferenceHelper.getUsername(mContext);
            vp.mPassword = SharedPreferenceHelper.getPassword(mContext);

            // A missing key such as VpnPort throws a JSONException that ends this block early; the
            // connection still starts with whatever tunnel fields were already set.
            try{
                if(mServerToConnect != null && mServerToConnect.has("Mode")){
                    switch (mServerToConnect.getString("Mode")){
                        case "direct":
                            vp.mTunnelMode = VpnProfile.TunnelMode.Direct;
                            break;
                        case "ss-tunnel":
                            vp.mTunnelMode = VpnProfile.TunnelMode.SSTunnel;
                            vp.mTunnelVpnPort = mServerToConnect.getInt("VpnPort");
                            break;
                        case "ss-proxy":
                            vp.mTunnelMode = VpnProfile.TunnelMode.SSProxy;
                            break;
                    }

                    // True only for ss-tunnel and ss-proxy, the two modes that also need the
                    // remote SS server host, port, encryption and password.
                    if(!mServerToConnect.getString("Mode").equals("direct") &&
                            (mServerToConnect.getString("Mode").equals("ss-tunnel") || mServerToConnect.getString("Mode").equals("ss-proxy"))){

                        vp.mTunnelRemotePort = mServerToConnect.getInt("SSPort");
                            vp.mTunnelRemoteEncryption = mServerToConnect.getString("SSEncryption");
                            vp.mTunnelRemoteHost = mServerToConnect.getString("SSServer");
                            vp.mTunnelRemotePassword = mServerToConnect.getString("SSPassword");
                    }
                }else{
                    // Reached when no server is chosen or the entry has no Mode key.
                    vp.mTunnelMode = VpnProfile.TunnelMode.Direct;
                }
            }catch (Exception e){

            }

            // Shown before Connect; it is dismissed by the listener on NOTCONNECTED, by onDestroy,
            // or by the user cancelling it.
            showConnecting();
            OpenVPN.Connect(mContext, "Smart Connection", vp);
        } catch (Exception e) {
            // Reached when parsing or converting the profile throws, or when Connect throws.
            new AlertDialog.Builder(this)
                    .setNegativeButton("Cancel", (dialog1, which) -> dialog1.dismiss())
                    .setMessage("Unable to parse vpn profile")
                    .setTitle("Error")
                    .create().show();
        }
    }

    /**
     * Mirrors onResume: the listener and the service binding are released while the activity is
     * not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        VpnStatus.removeStateListener(OpenVPNListener);
        unbindService(mConnection);
    }

    /**
     * Each resume registers the listener again and rebinds; BIND_AUTO_CREATE creates the service
     * if it is not already running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try{
            VpnStatus.addStateListener(OpenVPNListener);
        }catch (Exception e){
            e.printStackTrace();
        }
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Hands over to the connected screen and closes this one, so it is not left in the back stack.
     */
    private void showConnected() {
        startActivity(new Intent(mContext, ConnectedActivity.class));
        finish();
    }

    /**
     * Calligraphy wraps the base context here, before any layout is inflated, so its font handling
     * applies to every view on this screen.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * When offline it returns right after setContentView, leaving views and listeners unbound; the
     * dialog shown then only offers to exit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        if (!CheckInternetConnectivity()) {
            return;
        }

        mExpireDateText = findViewById(R.id.txtExpireDate);
        mRemainingDaysText = findViewById(R.id.txtRemainDays);
        mUsernameText = findViewById(R.id.txtUsername);
        mAdminMessageText = findViewById(R.id.txtMessage);
        mServersSpinner = findViewById(R.id.spnServers);
        mConnectButton = findViewById(R.id.btnConnect);
        mConnectButton.setOnClickListener(onBtnConnectClicked());

        mMenuButton = findViewById(R.id.fab);
        PopupMenu popup = new PopupMenu(mContext, mMenuButton);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.mnu_support, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            try {
                switch (item.getItemId()) {
                    case R.id.mnuLogout:
                        showLoginActivity();
                        break;
                    case R.id.mnuSupport:
                        performAction("SupportUrl");
                        break;
                    case R.id.mnuWebsite:
                        performAction("WebsiteUrl");
                        break;
                    case R.id.mnuRechargeUrl:
                        performAction("RechargeUrl");
                        break;
                }
            } catch (Exception e) {
            }
            return true;
        });
        mMenuButton.setOnClickListener(view -> popup.show());

        // The loading dialog is shown only when server data must be fetched; a user-data fetch on
        // its own shows none.
        if (Constants.ServerObject == null) {
            showLoading();
            HttpService.getHttpClient().newCall(HttpService.getApplicationData()).enqueue(getServerResponseCallback());
        } else {
            if (Constants.UserObject == null) {
                HttpService.getHttpClientClearText()
                        .newCall(HttpService.getAuthenticateRequest(SharedPreferenceHelper.getUsername(this), SharedPreferenceHelper.getPassword(this)))
                        .enqueue(getUserResponseCallback());
            } else {
                onDataReady();
            }
        }
    }

    /**
     * Clears the stored credentials before opening the login screen, so isLoggedIn reports false
     * afterwards.
     */
    final void showLoginActivity() {
        SharedPreferenceHelper.setLogout(mContext);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Dialogs still attached to the window are dismissed, and references are dropped, once the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissConnecting();
        dismissLoading();
        mProgressDialog = null;
        mConnectionDialog = null;
        mConnection = null;
        mOpenVPNServiceInternal = null;
    }

    final void ShowLogin() {
        SharedPreferenceHelper.setLogout(mContext);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Opens the URL stored under General[propertyName] in the server data; a missing key, absent
     * server data or no app able to handle the link is swallowed silently.
     */
    void performAction(String propertyName) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.ServerObject.getJSONObject("General").getString(propertyName)));
            startActivity(browserIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Reached from the VPN consent screen, or directly from the click handler with null data. For
     * example, spinner position 2 selects the third OpenVPNFamily entry, whose Profile URL is then
     * downloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int serverPos = mServersSpinner.getSelectedItemPosition();
        if (resultCode == RESULT_OK && requestCode == VPN_REQUEST_CODE) {
            showLoading();
            try {
                String openVPNUrl = mUserServers.get(serverPos).getString("Profile");
                String country = mUserServers.get(serverPos).getString("Country");
                SharedPreferenceHelper.setSharedPreferenceString(mContext, "Country", country);
                mServerToConnect = mUserServers.get(serverPos);
                Request request = new Request.Builder().url(openVPNUrl).build();
                HttpService.getHttpClientClearText().newCall(request).enqueue(getOpenVPNResponseCallback());
            } catch (Exception e) {
                e.printStackTrace();
                dismissLoading();
            }
        }
    }

    /**
     * OkHttp runs these callbacks off the UI thread, so every dialog and UI change goes through
     * runOnUiThread.
     */
    final Callback getOpenVPNResponseCallback() {
        return new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    dismissLoading();
                    new AlertDialog.Builder(ServiceActivity.this)
                            .setMessage("Unable to get data from server")
                            .setTitle("Error")
                            .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                            .show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) {
                try {
                    // The body is read and the response closed on the background thread; OkHttp
                    // also delivers HTTP error statuses here, so such a body is passed to the
                    // parser too.
                    String mResponse = response.body().string();
                    response.close();
                    runOnUiThread(() -> {
                        dismissLoading();
                        // Set on the UI thread right before connecting, so a NOTCONNECTED state
                        // caused by this attempt produces the error dialog.
                        isConnectClicked = true;
                        connectOpenVPN(mResponse);
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    runOnUiThread(() -> {
                        dismissLoading();
                        new AlertDialog.Builder(ServiceActivity.this)
                                .setMessage("Invalid response object")
                                .setTitle("Error")
                                .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                                .show();
                    });
                }
            }
        };
    }

    /**
     * Finishes the loading chain: the parsed user data goes into Constants.UserObject and
     * onDataReady binds the screen.
     */
    final Callback getUserResponseCallback() {
        return new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    dismissLoading();
                    new AlertDialog.Builder(ServiceActivity.this)
                            .setMessage("Fail Load User Data")
                            .setTitle("Error")
                            .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                            .setNegativeButton("Details", (dialog, which) -> {
                                // The Details button shows the exception text from the failed
                                // request.
                                new AlertDialog.Builder(ServiceActivity.this)
                                        .setMessage(e.toString())
                                        .setTitle("Details")
                                        .setPositiveButton("Ok", (dialog2, which2) -> dialog2.dismiss()).show();
                            })
                            .show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) {
                try {
                    String mResponse = response.body().string();
                    response.close();
                    // An empty body stores null; bindUserFields then throws on it, the exception
                    // is caught, and the account labels and username stay unset.
                    if (mResponse != null && !mResponse.isEmpty()) {
                        Constants.UserObject = new JSONObject(mResponse);
                    } else {
                        Constants.UserObject = null;
                    }
                    runOnUiThread(() -> {
                        dismissLoading();
                        onDataReady();
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    runOnUiThread(() -> {
                        dismissLoading();
                        new AlertDialog.Builder(ServiceActivity.this)
                                .setMessage("Invalid response object")
                                .setTitle("Error")
                                .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                                .show();
                    });
                }
            }
        };
    }

    /**
     * First step of the loading chain; after the server data is stored it either fetches user data
     * or goes straight to onDataReady.
     */
    final Callback getServerResponseCallback() {
        return new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    dismissLoading();
                    new AlertDialog.Builder(ServiceActivity.this)
                            .setMessage("Unable to get data from server")
                            .setTitle("Error")
                            .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                            .show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) {
                try {
                    String mResponse = response.body().string();
                    response.close();
                    Constants.ServerObject = new JSONObject(mResponse);
                    runOnUiThread(() -> {
                        dismissLoading();
                        // When no Country is stored, it is seeded from the stored countryCode in
                        // upper case, e.g. "de" becomes "DE"; an empty countryCode leaves it
                        // empty.
                        if (SharedPreferenceHelper.getSharedPreferenceString(mContext, "Country","").isEmpty()) {
                            try {
                                String countryCode = SharedPreferenceHelper.getSharedPreferenceString(mContext, "countryCode", "");
                                SharedPreferenceHelper.setSharedPreferenceString(mContext, "Country", countryCode.toUpperCase(Locale.ROOT));
                            } catch (Exception ignored) {
                            }
                        }
                        if (Constants.UserObject == null) {
                            HttpService.getHttpClientClearText().newCall(HttpService.getAuthenticateRequest(SharedPreferenceHelper.getUsername(mContext), SharedPreferenceHelper.getPassword(mContext))).enqueue(getUserResponseCallback());
                        } else {
                            onDataReady();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    runOnUiThread(() -> {
                        dismissLoading();
                        new AlertDialog.Builder(ServiceActivity.this)
                                .setMessage("Invalid response object")
                                .setTitle("Error")
                                .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                                .show();
                    });
                }
            }
        };
    }

    /**
     * Records the click time in "yyyy-MM-dd HH:mm:ss" form under "TIME" before starting the
     * connection flow.
     */
    @NonNull
    private View.OnClickListener onBtnConnectClicked() {
        return view -> {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            String currentDateTime = sdf.format(new Date());
            SharedPreferenceHelper.setSharedPreferenceString(getBaseContext(), "TIME", currentDateTime);
            // prepare returns an intent when the user must still grant VPN consent and null when
            // consent already exists; in that case onActivityResult is called directly with
            // RESULT_OK, so both paths continue the same way.
            Intent intent = VpnService.prepare(getBaseContext());
            if (intent != null) {
                startActivityForResult(intent, VPN_REQUEST_CODE);
            } else onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null);
        };
    }

    /**
     * Rebuilds mUserServers and the spinner from the OpenVPNFamily array; an exception stops
     * binding silently, possibly leaving the list partly filled and the spinner without an
     * adapter.
     */
    private void bindServers() {
        try {
            mUserServers = new ArrayList<>();
            // An empty AdminMessage is shown as "Not Available".
            String adminMessage = Constants.ServerObject.getJSONObject("General").getString("AdminMessage").equals("") ?
                    "Not Available" :
                    Constants.ServerObject.getJSONObject("General").getString("AdminMessage");
            mAdminMessageText.setText(adminMessage);

            List<String> list = new ArrayList<>();
            JSONArray jsonArray = Constants.ServerObject.getJSONArray("OpenVPNFamily");
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getJSONObject(i).getString("Country"));
                mUserServers.add(jsonArray.getJSONObject(i));
            }
            String[] servers = list.toArray(new String[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_row, servers);
            adapter.setDropDownViewResource(R.layout.spinner_row_dropdown);
            mServersSpinner.setAdapter(adapter);

            // With several servers a random one is preselected, e.g. 3 servers give nextInt(3), a
            // position from 0 to 2; with one server the default first position stays.
            if(servers.length > 1){
                int serverIndex = new Random().nextInt(servers.length);
                mServersSpinner.setSelection(serverIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the statuses FirstUse and OK change the expiry labels; any other status leaves them as
     * they are, while the username label is still filled.
     */
    private void bindUserFields() {
        try {
            if (Constants.UserObject.getString("Status").equals("FirstUse")) {
                mRemainingDaysText.setText("Not Available");
                mExpireDateText.setText("Not Available");
            } else if (Constants.UserObject.getString("Status").equals("OK")) {
                // ExpireAt is read as an int and shown in the remaining-days label.
                mRemainingDaysText.setText(String.valueOf(Constants.UserObject.getInt("ExpireAt")));
                mExpireDateText.setText(Constants.UserObject.getString("ExpireDate"));
            }
            mUsernameText.setText(SharedPreferenceHelper.getUsername(mContext));
        } catch (Exception ex) {
        }
    }

    /**
     * Every caller runs this on the UI thread; the update check goes first so its dialog appears
     * before the lists are filled.
     */
    final void onDataReady() {
        CheckForUpdate();
        bindServers();
        bindUserFields();
    }

    /**
     * Reads Version, AppUrl and ForceUpdate from General; if any key is missing the exception is
     * printed and no dialog appears.
     */
    private void CheckForUpdate() {
        try {
            int appUpdate = Constants.ServerObject.getJSONObject("General").getInt("Version");
            String appUrl = Constants.ServerObject.getJSONObject("General").getString("AppUrl");
            Boolean forceUpdate = Constants.ServerObject.getJSONObject("General").getBoolean("ForceUpdate");

            // A dialog appears only when the server's Version is greater than 104, e.g. 105 shows
            // it and 104 does not.
            if (104 < appUpdate) {
                new AlertDialog.Builder(this)
                        .setTitle("Update Available")
                        .setMessage("New version is available ! Download it now")
                        .setCancelable(!forceUpdate)
                        .setPositiveButton("Download", (dialog, which) -> {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(appUrl));
                            startActivity(browserIntent);
                            if (forceUpdate) {
                                finish();
                            }
                        })
                        .create().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when already showing, so chained loads never stack dialogs; it cannot be
     * cancelled, so only a callback's dismissLoading closes it.
     */
    final void showLoading() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
        }

        if (mProgressDialog.isShowing()) {
            return;
        }

        mProgressDialog.setMessage("Please Wait");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Does nothing before the first showLoading has created the dialog.
     */
    final void dismissLoading() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Created once and reused; the cancel listener is set again on each call, and the dialog is
     * not shown once the activity is finishing.
     */
    private void showConnecting() {
        if (mConnectionDialog == null) {
            mConnectionDialog = new ProgressDialog(mContext);
        }

        if (mConnectionDialog.isShowing()) {
            return;
        }

        mConnectionDialog.setMessage("Connecting");
        mConnectionDialog.setCancelable(true);
        mConnectionDialog.setOnCancelListener(dialog -> {
            disconnect();
            dialog.dismiss();
        });
        if (!isFinishing()) {
            mConnectionDialog.show();
        }
    }

    private void dismissConnecting() {
        if (mConnectionDialog != null) {
            mConnectionDialog.dismiss();
        }
    }

    /**
     * Returns false after showing a dialog whose Exit button finishes the activity; onCreate stops
     * setting up the screen in that case.
     */
    private boolean CheckInternetConnectivity() {
        if (!Connectivity.isConnected(mContext)) {
            new AlertDialog.Builder(mContext)
                    .setMessage("No Internet Connectivity")
                    .setTitle("Error")
                    .setPositiveButton("Exit", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    })
                    .create().show();
            return false;
        }
        return true;
    }

}
