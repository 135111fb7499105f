/*
 * Base for the Robolectric tests of the app's screens. Before each test, setUpApp routes the app's
 * requests through the shared StubServer and clears the static config, user and VPN state. It also
 * builds an OpenVPNService and registers its binder, so screens that bind the service reach that
 * instance. Tests open screens through start so that tearDownApp can destroy them. waitFor and the
 * helpers built on it run the main looper while the tests poll for results of background requests,
 * and startVpn delivers LaunchVPN's service start to the bound service.
 */
package com.belnenia.belnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import stubserver.StubServer;

// Robolectric plays the phone, the stand-in servers answer the app; the test plays the system's part
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {
    /**
     * Static, so after the first test the same server is reused rather than created again.
     */
    static StubServer server;
    Application context;
    OpenVPNService vpn;
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = new StubServer();
        }
        // A test's stopServers points the proxy port elsewhere, so the route to the server is set
        // up again at the start of every test.
        server.useAsProxy();
        // Tests that set a different passphrase to break decryption would otherwise leave it set
        // for the next test.
        server.passphrase = StubServer.PASSPHRASE;
        // These static values outlive a test, so the config, the user and the VPN level are reset
        // to not loaded and not connected.
        Constants.ServerObject = null;
        Constants.UserObject = null;
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        context = RuntimeEnvironment.getApplication();
        // Binding an intent with action START_SERVICE to OpenVPNService hands out this service's
        // binder, so a screen's stopVPN reaches the same instance that startVpn drives.
        vpn = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, OpenVPNService.class),
                vpn.onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    @After
    public void tearDownApp() {
        for (ActivityController<?> controller : mControllers) {
            // Drives every activity opened through start to destroyed, so none stays resumed after
            // its test.
            controller.pause().stop().destroy();
        }
    }

    <T extends Activity> T start(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass);
        // Added before setup, so tearDownApp also handles a controller whose setup throws.
        mControllers.add(controller);
        return controller.setup().get();
    }

    /**
     * Checks up to 500 times, running the main looper's pending tasks before each check and
     * sleeping 20 ms after a miss. That gives about ten seconds of sleep in all, and work that
     * background requests post back to the main thread only runs during these idles.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    // Waits until the dialog shown last, the screen's "Please Wait", is closed
    static void waitForLoading() {
        // The dialog is taken before waiting, so an alert that opens later does not become the one
        // watched.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    // The app's requests then fail: nothing listens at the proxy's port
    static void stopServers() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed before any request, so
        // connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    static JSONObject config() throws Exception {
        // The relative path resolves against the working directory of the test run.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stubserver/data2.json")), "UTF-8"));
    }

    Intent nextStartedActivity() {
        // Idling first lets activity starts posted to the main looper happen. Each call consumes
        // one started intent, oldest first, and returns null when none is left.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context).getNextStartedActivity();
    }

    void assertStarted(Class<?> activityClass) {
        Intent intent = nextStartedActivity();
        // Comparing against null when nothing was started turns a missing start into an assertion
        // failure rather than a NullPointerException.
        assertEquals(activityClass.getName(), intent == null ? null : intent.getComponent().getClassName());
    }

    void assertOpened(String url) {
        Intent intent = nextStartedActivity();
        // Opening a link is an ACTION_VIEW intent whose data string is the URL; the check consumes
        // that intent.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown yet, which lets tests poll for an alert.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    // The system's part: LaunchVPN starts the VPN service, which connects once the main looper runs
    void startVpn(Intent launchVpn) {
        // Cleared so that the next started service is the one LaunchVPN starts, not an earlier
        // one.
        shadowOf(context).clearStartedServices();
        Robolectric.buildActivity(LaunchVPN.class, launchVpn).setup();
        // Robolectric records the service start without running it, so the intent is delivered to
        // the bound service by hand with start id 1; the connected state it posts arrives on the
        // next main-looper idle.
        vpn.onStartCommand(shadowOf(context).getNextStartedService(), 0, 1);
    }
}
