/*
 * Shows the live state of an active VPN session: elapsed connection time, the stored server
 * country, the user's expiry fields and a disconnect button. While resumed, the activity runs a
 * 100 ms timer that recomputes elapsed time from a stored start timestamp. It also listens for VPN
 * state changes and stays bound to the VPN service, and onPause undoes all three. Every route to a
 * not-connected state goes through showNotConnected, which opens ServiceActivity and finishes this
 * one: a state update, the last known level on resume, or the disconnect button.
 */
package com.belnenia.belnenia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ConnectedActivity extends AppCompatActivity {

    private Context mContext = this;
    Handler timer = new Handler();
    /**
     * Stays null until onServiceConnected runs and is cleared on service disconnect, so the
     * disconnect path checks it before use.
     */
    protected IOpenVPNServiceInternal mService;
    VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            // Only the not-connected level acts; every other level is ignored, and the listener is
            // registered only between onResume and onPause.
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                showNotConnected();
            }
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Current time at one-second resolution, used as the start when no start time is
            // stored.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
            String time_string = SharedPreferenceHelper.getSharedPreferenceString(getBaseContext(), "TIME", "0");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date startDate = new Date();
            try {
                // The "0" sentinel, written at login, means no start time: the start becomes now
                // truncated to the second, so the display reads 00:00:00 while the preference
                // holds "0".
                if (time_string.equals("0")) {
                    startDate = sdf.parse(time);
                } else {
                    startDate = sdf.parse(time_string);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date currentDate = new Date();
            long difference = currentDate.getTime() - startDate.getTime();
            // Subtracts the whole units already counted at each level; e.g. 3,725,000 ms gives 1
            // h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, shown as 01:02:05.
            String hms = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(difference),
                    TimeUnit.MILLISECONDS.toMinutes(difference) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(difference)),
                    TimeUnit.MILLISECONDS.toSeconds(difference) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference)));
            txtConnectionTime.setText(hms);
            // Reposts itself so the display refreshes every 100 ms until onPause removes the
            // callback.
            timer.postDelayed(this, 100);
        }
    };
    TextView txtConnectionTime;
    TextView txtCurrentServer;
    TextView txtExpireDate;
    TextView txtRemainDays;
    Button btnDisconnect;

    @Override
    protected void onResume() {
        super.onResume();
        timer.postDelayed(timerTask, 100);
        try {
            // Checks the last recorded level directly, so a session that ended while this activity
            // was paused is handled on resume.
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) {
                showNotConnected();
            }
            VpnStatus.addStateListener(stateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Binding with the START_SERVICE action hands mConnection the internal service
            // interface the disconnect button uses; BIND_AUTO_CREATE creates the service if
            // needed.
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction(OpenVPNService.START_SERVICE);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        timer.removeCallbacks(timerTask);
        try {
            VpnStatus.removeStateListener(stateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Pairs with bindService in onResume; the catch covers the case where no binding was
            // registered.
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    void showNotConnected() {
        startActivity(new Intent(this, ServiceActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        txtConnectionTime = findViewById(R.id.txtConnectionTime);
        txtCurrentServer = findViewById(R.id.txtCurrentServer);
        txtExpireDate = findViewById(R.id.txtExpireDate);
        txtRemainDays = findViewById(R.id.txtRemainDays);
        btnDisconnect = findViewById(R.id.btnDisconnect);
        // Country is written at login; "N/A" shows when it is absent.
        txtCurrentServer.setText(SharedPreferenceHelper.getSharedPreferenceString(mContext, "Country", "N/A"));
        btnDisconnect.setOnClickListener(view -> {
            try {
                // Marks the stored connected profile as disconnected, then stops the VPN only if
                // the binding has completed; the screen switches to ServiceActivity even if either
                // step throws.
                ProfileManager.setConntectedVpnProfileDisconnected(this);
                if (mService != null) {
                    mService.stopVPN(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showNotConnected();
        });

        // UserObject is filled only by a login request in this process, so after a saved-login
        // start it is null and the expiry fields keep their layout text.
        if (Constants.UserObject != null) FillUserFields();
    }

    private void FillUserFields() {
        this.runOnUiThread(() -> {
            try {
                // Only the "FirstUse" and "OK" statuses change the fields; any other status, or a
                // missing key that makes a getter throw, leaves them unchanged.
                if (Constants.UserObject.getString("Status").equals("FirstUse")) {
                    txtRemainDays.setText("Not Available");
                    txtExpireDate.setText("Not Available");
                } else if (Constants.UserObject.getString("Status").equals("OK")) {
                    // ExpireAt is read as an integer and shown as the remaining-days value.
                    txtRemainDays.setText(String.valueOf(Constants.UserObject.getInt("ExpireAt")));
                    txtExpireDate.setText(Constants.UserObject.getString("ExpireDate"));
                }
            } catch (Exception e) {
            }
        });

    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };
}
