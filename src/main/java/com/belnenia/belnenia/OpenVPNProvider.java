/*
 * Holds one app-wide VPN profile, named after the package. The user's certificate, CA and key, and
 * the server, port and protocol from a JSON config are copied into it before a connection.
 */
package com.belnenia.belnenia;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNProvider extends VpnProfile {
    private static OpenVPNProvider mInstance;

    private OpenVPNProvider(String name) {
        super(name);
    }

    public static OpenVPNProvider getInstance(Context context) {
        // Created on the first call; later calls return the same profile, whatever context they
        // pass.
        if (mInstance == null) {
            mInstance = new OpenVPNProvider(context.getPackageName());
        }
        return mInstance;
    }

    // The user's own certificate, CA and key, and the server that OVPNConfig names
    public void setUserConfig(String cert, String ca, String privateKey, JSONObject config) throws JSONException {
        mCert = cert;
        mCa = ca;
        mKey = privateKey;
        // getString throws JSONException when Server, Port or Protocol is absent, and fields
        // assigned before the failing key keep their new values.
        mServer = config.getString("Server");
        mPort = config.getString("Port");
        mProtocol = config.getString("Protocol");
    }
}
