/*
 * Stand-in for the VPN library (not served by any registry here): a VPN profile, holding what the
 * app sets and what a config gives it.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public enum TunnelMode { Direct, SSTunnel, SSProxy }

    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mUsername;
    public String mPassword;
    // the server, and the inline CA, certificate and key
    public String mServer;
    public String mPort = "1194";
    public String mProtocol = "udp";
    public String mProxyHost;
    public String mProxyPort;
    public String mCa;
    public String mCert;
    public String mKey;
    // shadowsocks tunnel settings
    public TunnelMode mTunnelMode = TunnelMode.Direct;
    public int mTunnelVpnPort;
    public int mTunnelRemotePort;
    public String mTunnelRemoteEncryption;
    public String mTunnelRemoteHost;
    public String mTunnelRemotePassword;

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }
}
