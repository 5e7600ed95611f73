package io.elrorio.sdk.android.janus.janus;

import io.elrorio.internal.ProtocolMessage;

public class JanusAckResponseProtocolMessage  extends JanusBaseProtocolMessage {

    public static final String ACK_TYPE = "ack";

    /**
     * Matches only another ack; the base class then compares transaction and session id.
     */
    @Override
    public boolean identifyingEquals(ProtocolMessage other) {

        if(!(other instanceof JanusAckResponseProtocolMessage)) {
            // types do not equal
            return false;
        }

        // the basic comparison already only looks at the janus field, so we don't need additional checks here.
        return super.identifyingEquals(other);
    }

    @Override
    public String toString() {
        // The flag is read before refresh() runs, so the printed value is the one held beforehand.
        boolean identifying = this.isIdentifying();
        refresh();
        return "    Message{"+this.getClass().getSimpleName()+"} (identifying: "+identifying+", comparator: null):\n    janus: ack";
    }
}
