/*
 * Stand-in for the VPN library (not served by any registry here): the state of the VPN, reported
 * to every listener; a new listener is told the current state at once.
 */
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLastState = "NOPROCESS";
    private static String mLastMessage = "";
    private static final List<StateListener> mListeners = new CopyOnWriteArrayList<>();

    public static synchronized void addStateListener(StateListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            listener.updateState(mLastState, mLastMessage, 0, mLastLevel);
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        mListeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        mLastState = state;
        mLastMessage = message;
        mLastLevel = level;
        for (StateListener listener : mListeners) {
            listener.updateState(state, message, resId, level);
        }
    }
}
