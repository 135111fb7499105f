/*
 * Stand-in for the VPN library (not served by any registry here): keeps the VPN profiles, by UUID,
 * for as long as the app runs.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static ProfileManager mInstance;
    private final Map<String, VpnProfile> mProfiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ProfileManager();
        }
        return mInstance;
    }

    public Collection<VpnProfile> getProfiles() {
        return mProfiles.values();
    }

    public VpnProfile get(String uuid) {
        return mProfiles.get(uuid);
    }

    public void addProfile(VpnProfile profile) {
        mProfiles.put(profile.getUUIDString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        mProfiles.remove(profile.getUUIDString());
    }

    public void saveProfile(Context context, VpnProfile profile) {
        addProfile(profile);
    }

    public void saveProfileList(Context context) {
        // the profiles live in memory only: nothing to write
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        // no reconnect on boot here, so nothing to forget
    }
}
