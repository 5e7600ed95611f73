/*
 * Models the "webrtcup" event, which carries an optional "sender" id. Two of these events match
 * only when the base-class check passes and their senders are equal, with both null counting as
 * equal. The string form shows the sender.
 */
package io.elrorio.sdk.android.janus.janus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.elrorio.internal.ProtocolMessage;

public class JanusWebRTCUpProtocolMessage extends JanusBaseProtocolMessage
{
    public final static String TYPE_WEBRTCUP = "webrtcup";

    @Expose
    @SerializedName("sender")
    private Long sender = null;

    public JanusWebRTCUpProtocolMessage()
    {
        // Only the message type is set, with no transaction or session passed in.
        super(TYPE_WEBRTCUP);
    }

    @Override
    public boolean matches(ProtocolMessage aOther)
    {
        if ( !(aOther instanceof JanusWebRTCUpProtocolMessage) )
        {
            return false;
        }
        JanusWebRTCUpProtocolMessage otherWebRTCUp = (JanusWebRTCUpProtocolMessage) aOther;

        if ( !super.matches(aOther) )
        {
            return false;
        }

        // Both senders null counts as a match; this sender null with the other set does not. In
        // the last case, this sender 5 with the other 5 matches, and with the other null it does
        // not.
        if ( this.sender == null && otherWebRTCUp.sender == null )
        {
            return true;
        }
        if ( this.sender == null )
        {
            return false;
        }

        return this.sender.equals(otherWebRTCUp.sender);
    }

    @Override
    public String toString()
    {
        String simpleName = this.getClass().getSimpleName();
        boolean identifying = isIdentifying();
        getComparator();
        return "    Message{" +
                simpleName +
                "}" +
                " (identifying: " +
                identifying +
                ", comparator: null):" +
                "\n    janus: webrtcup" +
                ", sender: " +
                this.sender;
    }
}
