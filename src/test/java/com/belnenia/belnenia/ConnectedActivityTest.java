/*
 * Tests the connected screen. The VPN level is set to connected and a country and user are stored,
 * and the screen must show the time since the stored connect time, the server and the account.
 * Both the disconnect button and a VPN that drops on its own return to the service screen.
 */
package com.belnenia.belnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public class ConnectedActivityTest extends AppFixture {

    private ConnectedActivity startConnected() throws Exception {
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        SharedPreferenceHelper.setSharedPreferenceString(context, "Country", "Netherlands");
        Constants.UserObject = new JSONObject().put("Status", "OK").put("ExpireAt", 12).put("ExpireDate", "2027-01-01");
        return start(ConnectedActivity.class);
    }

    @Test
    public void connectedScreenShowsTheTimeSinceConnectingTheServerAndTheAccount() throws Exception {
        // The connect time is 1 h 2 min 3 s in the past, stored with second precision in the
        // default time zone. The screen should read 01:02:03, or up to two seconds more on a slow
        // run, which is why the pattern accepts 03 to 05.
        long connectedAt = System.currentTimeMillis() - Duration.ofHours(1).plusMinutes(2).plusSeconds(3).toMillis();
        SharedPreferenceHelper.setSharedPreferenceString(context, "TIME",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(connectedAt)));
        ConnectedActivity activity = startConnected();
        // Advances the main looper's clock by 100 ms, so that work posted to update the labels
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(text(activity, R.id.txtConnectionTime), text(activity, R.id.txtConnectionTime).matches("01:02:0[345]"));
        assertEquals("Netherlands", text(activity, R.id.txtCurrentServer));
        assertEquals("2027-01-01", text(activity, R.id.txtExpireDate));
        assertEquals("12", text(activity, R.id.txtRemainDays));
    }

    @Test
    public void disconnectOrADroppedVpnReturnsToTheServiceScreen() throws Exception {
        ConnectedActivity activity = startConnected();
        activity.findViewById(R.id.btnDisconnect).performClick();
        // Disconnecting must bring the shared VPN status back to not connected.
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.mLastLevel);
        assertStarted(ServiceActivity.class);
        assertTrue(activity.isFinishing());

        // Clears the intents left from the first half, so the next assertStarted sees only the
        // start caused by the dropped VPN.
        shadowOf(context).clearNextStartedActivities();
        ConnectedActivity dropped = startConnected();
        // A not-connected state reported without any click must also close the screen.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        assertStarted(ServiceActivity.class);
        assertTrue(dropped.isFinishing());
    }
}
