/*
 * Tests the service screen: the admin message, the server list and the account, the error alerts
 * from failing servers, a forced update, and connecting. Connecting fetches the chosen server's
 * OpenVPN profile and fills in the stored credentials. For shadowsocks servers it also adds the
 * local tunnel or proxy settings, then starts LaunchVPN, and startVpn performs the system's part
 * so the screen moves to the connected screen. startLoggedIn lets the screen load the config and
 * user itself, while startReady presets them as a finished login leaves them.
 */
package com.belnenia.belnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class ServiceActivityTest extends AppFixture {

    // The service screen loads the config and the stored user itself
    private ServiceActivity startLoggedIn(String username, String password) {
        SharedPreferenceHelper.setLoggedIn(context, username, password);
        ServiceActivity activity = start(ServiceActivity.class);
        // The username label stays empty until the user data has loaded, so a filled label marks
        // the end of loading.
        waitFor(() -> !text(activity, R.id.txtUsername).isEmpty());
        return activity;
    }

    // The service screen as a login leaves it: config and user loaded
    private ServiceActivity startReady() throws Exception {
        SharedPreferenceHelper.setLoggedIn(context, "alice", "alice-pass");
        // With both objects preset, the screen has nothing left to load before Connect can be
        // used.
        Constants.ServerObject = config();
        Constants.UserObject = new JSONObject().put("Status", "FirstUse");
        return start(ServiceActivity.class);
    }

    // Connect, and the user lets the app set up a VPN
    private Intent clickConnect(ServiceActivity activity, int server) {
        ((Spinner) activity.findViewById(R.id.spnServers)).setSelection(server);
        activity.findViewById(R.id.btnConnect).performClick();
        // Connect first starts the request for VPN permission; answering it with RESULT_OK is the
        // user allowing the app to set up a VPN.
        shadowOf(activity).receiveResult(nextStartedActivity(), Activity.RESULT_OK, null);
        waitForLoading();
        // After the profile request, the next started activity is LaunchVPN, or null when
        // connecting stopped earlier.
        return nextStartedActivity();
    }

    private VpnProfile profile(Intent launchVpn) {
        // Fails the test unless the intent targets LaunchVPN.
        assertEquals(LaunchVPN.class.getName(), launchVpn.getComponent().getClassName());
        return ProfileManager.getInstance(context).get(launchVpn.getStringExtra(LaunchVPN.EXTRA_KEY));
    }

    @Test
    public void serviceScreenShowsMessageServersAndAccount() {
        ServiceActivity activity = startLoggedIn("alice", "alice-pass");
        assertEquals("Maintenance on Sunday 02:00-03:00 UTC", text(activity, R.id.txtMessage));
        Spinner servers = activity.findViewById(R.id.spnServers);
        // The three entries of the config's OpenVPNFamily; position 1 is Netherlands, and the
        // tunnel and proxy tests use positions 1 and 2.
        assertEquals(3, servers.getCount());
        assertEquals("Netherlands", servers.getItemAtPosition(1));
        assertEquals("alice", text(activity, R.id.txtUsername));
        assertEquals("2099-12-31", text(activity, R.id.txtExpireDate));
        // The days left are counted from today to the expiry date, so the expected value is
        // computed the same way instead of being fixed.
        assertEquals(String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2099, 12, 31))),
                text(activity, R.id.txtRemainDays));
    }

    @Test
    public void firstUseAndAnEmptyAdminMessageShowNotAvailable() throws Exception {
        Constants.ServerObject = config();
        // An empty AdminMessage must show the same text as a first-use account's missing expiry.
        Constants.ServerObject.getJSONObject("General").put("AdminMessage", "");
        ServiceActivity activity = startLoggedIn("bob", "bob-pass");
        assertEquals("Not Available", text(activity, R.id.txtMessage));
        assertEquals("Not Available", text(activity, R.id.txtExpireDate));
        assertEquals("Not Available", text(activity, R.id.txtRemainDays));
    }

    @Test
    public void failingServersShowTheirErrors() throws Exception {
        SharedPreferenceHelper.setLoggedIn(context, "alice", "alice-pass");
        // With no server reachable and nothing preset, the config request is the one that fails.
        stopServers();
        start(ServiceActivity.class);
        waitFor(() -> dialogMessage() != null);
        assertEquals("Unable to get data from server", dialogMessage());

        // With the config preset, only the user request fails. Its negative button leads to a
        // second alert whose message names the exception.
        Constants.ServerObject = config();
        start(ServiceActivity.class);
        waitFor(() -> "Fail Load User Data".equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> dialogMessage().contains("Exception"));

        // The server is reachable again, but a wrong passphrase makes its config unreadable.
        server.useAsProxy();
        server.passphrase = "not the app's passphrase";
        Constants.ServerObject = null;
        start(ServiceActivity.class);
        waitFor(() -> "Invalid response object".equals(dialogMessage()));
    }

    @Test
    public void aNewerVersionAsksForTheUpdate() throws Exception {
        Constants.ServerObject = config();
        // Version 105 with ForceUpdate set must give an update dialog that cannot be cancelled.
        // Its positive button opens the download and finishes the screen.
        Constants.ServerObject.getJSONObject("General").put("Version", 105).put("ForceUpdate", true);
        Constants.UserObject = new JSONObject().put("Status", "FirstUse");
        ServiceActivity activity = start(ServiceActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertOpened("http://downloads.example/app.apk");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectFetchesTheProfileAndReachesTheConnectedScreen() throws Exception {
        Intent launchVpn = clickConnect(startReady(), 0);
        // The progress dialog left showing after Connect says Connecting.
        assertEquals("Connecting", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        VpnProfile profile = profile(launchVpn);
        assertEquals("vpn.germany.example", profile.mServer);
        assertEquals("alice", profile.mUsername);
        assertEquals("alice-pass", profile.mPassword);
        // A plain OpenVPN server keeps the Direct mode, with the profile's own server.
        assertEquals(VpnProfile.TunnelMode.Direct, profile.mTunnelMode);
        assertEquals("Germany", SharedPreferenceHelper.getSharedPreferenceString(context, "Country", null));

        startVpn(launchVpn);
        assertStarted(ConnectedActivity.class);
    }

    @Test
    public void shadowsocksServersRouteTheVpnThroughTheLocalPort() throws Exception {
        ServiceActivity activity = startReady();
        VpnProfile tunnel = profile(clickConnect(activity, 1));
        // For a tunnel server the VPN connects to the local end of the shadowsocks tunnel, port
        // 11194 over tcp. The server's own VPN port, 1194, is kept in mTunnelVpnPort.
        assertEquals("127.0.0.1 11194 tcp", tunnel.mServer + " " + tunnel.mPort + " " + tunnel.mProtocol);
        assertEquals(VpnProfile.TunnelMode.SSTunnel, tunnel.mTunnelMode);
        assertEquals(1194, tunnel.mTunnelVpnPort);
        assertEquals("ss.netherlands.example 8388 aes-256-cfb tunnel-secret", tunnel.mTunnelRemoteHost + " "
                + tunnel.mTunnelRemotePort + " " + tunnel.mTunnelRemoteEncryption + " " + tunnel.mTunnelRemotePassword);

        VpnProfile proxy = profile(clickConnect(activity, 2));
        // For a proxy server the profile still names the real VPN server, but the connection goes
        // through the local SOCKS proxy on port 11194.
        assertEquals("vpn.canada.example 127.0.0.1 11194", proxy.mServer + " " + proxy.mProxyHost + " " + proxy.mProxyPort);
        assertEquals(VpnProfile.TunnelMode.SSProxy, proxy.mTunnelMode);
        assertEquals("ss.canada.example", proxy.mTunnelRemoteHost);
    }

    @Test
    public void aBadProfileOrNoProfileServerIsNotConnected() throws Exception {
        ServiceActivity activity = startReady();
        // Points the first server's Profile at a file the server does not have, so the reply does
        // not parse and LaunchVPN is never started.
        Constants.ServerObject.getJSONArray("OpenVPNFamily").getJSONObject(0)
                .put("Profile", "http://profiles.example/profiles/missing.ovpn");
        assertNull(clickConnect(activity, 0));
        assertEquals("Unable to parse vpn profile", dialogMessage());

        // With no server reachable, the profile request itself fails and a different alert is
        // shown.
        stopServers();
        assertNull(clickConnect(activity, 0));
        waitFor(() -> "Unable to get data from server".equals(dialogMessage()));
        assertNull(nextStartedActivity());

        // An empty server list leaves nothing to connect to, even on a newly started screen.
        Constants.ServerObject.put("OpenVPNFamily", new JSONArray());
        assertNull(clickConnect(start(ServiceActivity.class), 0));
    }

    @Test
    public void aVpnThatDoesNotConnectOrRefusesTheUserIsReported() throws Exception {
        clickConnect(startReady(), 0);
        // Cancelling the connecting dialog gives up: the VPN ends up not connected, and no further
        // screen opens.
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> dialogMessage() != null);
        assertEquals("Unable connect to the VPN gateway", dialogMessage());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.mLastLevel);
        assertNull(nextStartedActivity());

        // An authentication failure reported by the VPN is shown at once as an alert of its own.
        VpnStatus.updateStateString("AUTH_FAILED", "", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
        assertEquals("Unable to authenticate you at this moment", dialogMessage());
    }

    @Test
    public void theMenuOpensTheLinksAndLogsOut() throws Exception {
        ServiceActivity activity = startReady();
        activity.findViewById(R.id.fab).performClick();
        // The floating button opens a popup menu, and its items are invoked directly by id.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        menu.performIdentifierAction(R.id.mnuSupport, 0);
        assertOpened("http://support.example/");
        menu.performIdentifierAction(R.id.mnuWebsite, 0);
        assertOpened("http://www.example.com/");
        menu.performIdentifierAction(R.id.mnuRechargeUrl, 0);
        assertOpened("http://shop.example/recharge");
        // Logout clears the stored login, opens the login screen and finishes this one.
        menu.performIdentifierAction(R.id.mnuLogout, 0);
        assertStarted(LoginActivity.class);
        assertFalse(SharedPreferenceHelper.isLoggedIn(context));
        assertTrue(activity.isFinishing());
    }
}
