/*
 * Parses a Janus "hangup" notification carrying the sender id and a closing reason.
 */
package io.elrorio.sdk.android.janus.janus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.elrorio.internal.ProtocolMessage;

public class JanusHangupEventProtocolMessage extends JanusBaseProtocolMessage {

    public static final String HANGUP_TYPE = "hangup";

    @SerializedName("sender") @Expose
    private Long sender;

    @SerializedName("reason") @Expose
    private String reason;


    /**
     * Gson uses this no-argument constructor when parsing; it sets the janus type but leaves the
     * message non-identifying.
     */
    public JanusHangupEventProtocolMessage() {
        super(HANGUP_TYPE);
    }

    /**
     * Beyond the base check, the senders must match: both null is a match, a null on the other
     * side alone fails, and when only ours is null the equals call on the other's value returns
     * false.
     */
    @Override
    public boolean identifyingEquals(ProtocolMessage other) {

        if (!(other instanceof JanusHangupEventProtocolMessage)) { return false; }

        if(!super.identifyingEquals(other)) { return false; }

        Long otherPluginId = ((JanusHangupEventProtocolMessage) other).sender;
        if(otherPluginId == null && sender == null) { return true; }
        else if(otherPluginId == null) { return false; }

        return otherPluginId.equals(sender);
    }

    @Override
    public String toString() {
        boolean identifying = this.isIdentifying();
        refresh();
        return "    Message{"+this.getClass().getSimpleName()+"} (identifying: "+identifying+", comparator: null):\n" +
                "    janus: hangup\n" +
                "sendingPluginId: " + sender + "\n" +
                "closingReason: " + reason;
    }
}
