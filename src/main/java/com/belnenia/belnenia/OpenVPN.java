/*
 * Replaces every stored VPN profile with the given one and launches it through LaunchVPN.
 */
package com.belnenia.belnenia;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

public class OpenVPN {
    public static void Connect(Context mContext, String mName, VpnProfile mProfile) {
        try {
            // Iterates over an array copy so removing profiles does not alter the list being
            // walked.
            for (VpnProfile vp : getPM(mContext).getProfiles().toArray(new VpnProfile[0])) {
                Log.d("Test", vp.getUUIDString());
                getPM(mContext).removeProfile(mContext, vp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mProfile.mName = mName;
        // The profile and the profile list are both saved before launching.
        getPM(mContext).addProfile(mProfile);
        getPM(mContext).saveProfile(mContext, mProfile);
        getPM(mContext).saveProfileList(mContext);
        Intent mIntent = new Intent(mContext, LaunchVPN.class);
        // LaunchVPN finds the profile to start by this UUID.
        mIntent.putExtra(LaunchVPN.EXTRA_KEY, mProfile.getUUID().toString());
        mIntent.setAction(Intent.ACTION_MAIN);
        mContext.startActivity(mIntent);
    }

    private static ProfileManager getPM(Context ctx) {
        return ProfileManager.getInstance(ctx);
    }
}
