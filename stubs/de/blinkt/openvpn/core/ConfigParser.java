/*
 * Stand-in for the VPN library (not served by any registry here): reads an OpenVPN config, an option
 * a line with comments and inline <ca>, <cert> and <key> blocks, into a VpnProfile. A later line of
 * an option overrides an earlier one. A config with no remote is no VPN profile and is refused.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, String[]> mOptions = new HashMap<>();
    private final Map<String, String> mInline = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.matches("<[\\w-]+>")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                while (!("</" + tag + ">").equals(line = br.readLine())) {
                    if (line == null) {
                        throw new ConfigParseError("No closing </" + tag + ">");
                    }
                    body.append(line).append('\n');
                }
                mInline.put(tag, body.toString());
            } else {
                String[] words = line.split("\\s+");
                mOptions.put(words[0], words);
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        String[] remote = mOptions.get("remote");
        if (remote == null || remote.length < 2) {
            throw new ConfigParseError("No remote in the config");
        }
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mServer = remote[1];
        profile.mPort = argument(remote, 2, argument(mOptions.get("port"), 1, profile.mPort));
        profile.mProtocol = argument(remote, 3, argument(mOptions.get("proto"), 1, profile.mProtocol));
        String[] proxy = mOptions.get("socks-proxy");
        profile.mProxyHost = argument(proxy, 1, null);
        profile.mProxyPort = argument(proxy, 2, "1080");
        profile.mCa = mInline.get("ca");
        profile.mCert = mInline.get("cert");
        profile.mKey = mInline.get("key");
        return profile;
    }

    private static String argument(String[] words, int index, String defaultValue) {
        return words != null && words.length > index ? words[index] : defaultValue;
    }
}
