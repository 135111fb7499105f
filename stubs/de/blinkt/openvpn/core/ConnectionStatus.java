/* Stand-in for the VPN library (not served by any registry here): the levels of a connection. */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_AUTH_FAILED,
    LEVEL_NOTCONNECTED
}
