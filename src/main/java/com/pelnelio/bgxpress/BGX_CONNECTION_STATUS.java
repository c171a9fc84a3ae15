/*
 * Connection states, from disconnected through connecting and interrogating to connected, plus
 * disconnecting and timed out.
 */
package com.pelnelio.bgxpress;

public enum BGX_CONNECTION_STATUS {
    DISCONNECTED,
    CONNECTING,
    INTERROGATING,
    CONNECTED,
    DISCONNECTING,
    CONNECTIONTIMEDOUT
}
