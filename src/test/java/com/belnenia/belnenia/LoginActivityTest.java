/*
 * Tests the login screen against the StubServer. It covers loading and decrypting the config at
 * start, going straight on when a login is stored, offering to exit without a network, and the
 * outcomes of a login. A successful login stores the user, country and connect time, builds a VPN
 * profile, and starts the service screen and then LaunchVPN. The test then performs the system's
 * VPN start to reach the connected screen.
 */
package com.belnenia.belnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

public class LoginActivityTest extends AppFixture {

    private LoginActivity startWithConfig() {
        LoginActivity activity = start(LoginActivity.class);
        // The screen shows a progress dialog while the config loads. Once it closes,
        // Constants.ServerObject has been set or the load has failed.
        waitForLoading();
        return activity;
    }

    private void logIn(LoginActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.txtUsername)).setText(username);
        ((TextView) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        // A login shows a new progress dialog, and waitForLoading watches that latest one until
        // the response has been handled.
        waitForLoading();
    }

    @Test
    public void startShowsTheLoginFormAndLoadsTheConfig() throws Exception {
        LoginActivity activity = startWithConfig();
        assertEquals("Login", text(activity, R.id.btnLogin));
        assertEquals("http://shop.example/", Constants.ServerObject.getJSONObject("General").getString("ShopUrl"));
        assertEquals(3, Constants.ServerObject.getJSONArray("OpenVPNFamily").length());
    }

    @Test
    public void startWithAStoredLoginGoesStraightToTheServiceScreen() {
        // With a login stored, the screen finishes during start and opens the service screen
        // without showing the form.
        SharedPreferenceHelper.setLoggedIn(context, "alice", "alice-pass");
        assertTrue(start(LoginActivity.class).isFinishing());
        assertStarted(ServiceActivity.class);
    }

    @Test
    public void startWithoutNetworkOffersExit() {
        // With a null active network, Connectivity.isConnected returns false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = start(LoginActivity.class);
        assertEquals("No Internet Connectivity", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void aConfigThatFailsOrDoesNotDecryptShowsServerError() throws Exception {
        // With this passphrase the config the app receives does not decrypt, so ServerObject must
        // stay null.
        server.passphrase = "not the app's passphrase";
        start(LoginActivity.class);
        waitForLoading();
        assertEquals("Server Error", ShadowToast.getTextOfLatestToast());
        assertNull(Constants.ServerObject);

        ShadowToast.reset();
        // In the second case no server answers at all, and the same toast is expected.
        stopServers();
        start(LoginActivity.class);
        waitForLoading();
        assertEquals("Server Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInConnectsRemembersTheUserAndReachesTheConnectedScreen() {
        LoginActivity activity = startWithConfig();
        logIn(activity, "alice", "alice-pass");
        waitFor(activity::isFinishing);
        assertEquals("Successfully! Connecting", ShadowToast.getTextOfLatestToast());
        // Right after a login the stored connect time reads "0", and the country is that of the
        // first server.
        assertEquals("0", SharedPreferenceHelper.getSharedPreferenceString(context, "TIME", null));
        assertEquals("Germany", SharedPreferenceHelper.getSharedPreferenceString(context, "Country", null));
        assertEquals("alice", SharedPreferenceHelper.getUsername(context));

        // The service screen is started first, and the LaunchVPN intent follows it; each
        // nextStartedActivity call consumes one of them in that order.
        assertStarted(ServiceActivity.class);
        Intent launchVpn = nextStartedActivity();
        // The profile is looked up in ProfileManager by the UUID string that the intent carries.
        VpnProfile profile = ProfileManager.getInstance(context).get(launchVpn.getStringExtra(LaunchVPN.EXTRA_KEY));
        assertEquals("vpn.germany.example", profile.mServer);
        assertTrue(profile.mCert.contains("client certificate"));

        // Once the service reports connected, a newly opened service screen goes on to the
        // connected screen.
        startVpn(launchVpn);
        start(ServiceActivity.class);
        assertStarted(ConnectedActivity.class);
    }

    @Test
    public void anExpiredAccountOffersRechargeInsteadOfConnecting() {
        LoginActivity activity = startWithConfig();
        logIn(activity, "carol", "carol-pass");
        // The expired-account alert arrives only after the login response, so the test polls for
        // it.
        waitFor(() -> dialogMessage() != null);
        assertEquals("Your account has expired", dialogMessage());
        assertFalse(SharedPreferenceHelper.isLoggedIn(context));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertOpened("http://shop.example/recharge");
        // Only the browser intent is started, so an expired user never reaches the service screen.
        assertNull(nextStartedActivity());
    }

    @Test
    public void aWrongPasswordOrNoAuthServerLogsNobodyIn() throws Exception {
        LoginActivity activity = startWithConfig();
        logIn(activity, "alice", "wrong");
        // A rejected login still leaves the server's response in UserObject, with status Failed.
        assertEquals("Failed", Constants.UserObject.optString("Status"));
        assertEquals("auth Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPreferenceHelper.isLoggedIn(context));
        assertNull(nextStartedActivity());

        ShadowToast.reset();
        stopServers();
        logIn(activity, "alice", "alice-pass");
        // With no server reachable the toast appears only after the failed request, so the test
        // polls for it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("auth Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPreferenceHelper.isLoggedIn(context));
    }

    @Test
    public void loginLinksOpenForgetPasswordAndShop() {
        LoginActivity activity = startWithConfig();
        activity.findViewById(R.id.txtForget).performClick();
        assertOpened("http://shop.example/forgot-password");
        activity.findViewById(R.id.txtNeedAccount).performClick();
        assertOpened("http://shop.example/");
    }
}
