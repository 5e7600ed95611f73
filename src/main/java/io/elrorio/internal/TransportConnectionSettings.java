/*
 * Mutable holder of the options a WebSocketTransport connects with. The fields keep Java defaults
 * (null, 0, false) until set.
 */
package io.elrorio.internal;

/**
 * Settings of a WebSocketTransport.
 */
public class TransportConnectionSettings {

    /**
     * Sent as the Sec-WebSocket-Protocol header, e.g. "janus-protocol".
     */
    public String protocol;

    public String apiKey;

    /**
     * WebSocket ping interval; 0 sends no pings.
     */
    public int pingIntervalSeconds;

    /**
     * False allows cleartext (ws://) connections.
     */
    public boolean useSsl;
}
