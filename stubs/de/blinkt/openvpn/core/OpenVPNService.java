/*
 * Stand-in for the VPN library (not served by any registry here) and for the VPN device behind it:
 * it opens no tunnel, it reports the states a connection goes through. Started with a profile, it
 * reports connecting, then connected to the profile's server; stopVPN reports not connected.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VpnProfile mProfile;
    private final Runnable mConnected = () -> VpnStatus.updateStateString("CONNECTED",
            "Connected to " + mProfile.mServer + ":" + mProfile.mPort + " (" + mProfile.mProtocol + ")"
                    + (mProfile.mProxyHost == null ? "" : " through " + mProfile.mProxyHost + ":" + mProfile.mProxyPort),
            0, ConnectionStatus.LEVEL_CONNECTED);
    private final IBinder mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN(replaceConnection);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mProfile = ProfileManager.getInstance(this).get(intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        if (mProfile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        VpnStatus.updateStateString("CONNECTING", "Connecting to " + mProfile.mServer, 0,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        mHandler.post(mConnected);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? mBinder : super.onBind(intent);
    }

    public boolean stopVPN(boolean replaceConnection) {
        mHandler.removeCallbacks(mConnected);
        VpnStatus.updateStateString("NOPROCESS", "Not connected", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }
}
