/*
 * Builds the "trickle" request that sends one ICE candidate to a plugin handle, using the session
 * and handle identifiers it inherits. The WebRTC IceCandidate is wrapped in a TrickleCandidate,
 * which is sent under "candidate".
 */
package io.elrorio.sdk.android.janus.janus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.elrorio.internal.ProtocolMessage;
import io.elrorio.internal.TrickleCandidate;

import org.webrtc.IceCandidate;

public class JanusTrickleProtocolMessage extends JanusPluginRequestProtocolMessage
{
    public final static String TYPE_TRICKLE = "trickle";
    @Expose
    @SerializedName("candidate")
    private TrickleCandidate candidate = null;

    public JanusTrickleProtocolMessage(String aTransaction,
                                       Long aSessionIdentifier,
                                       IceCandidate aCandidate,
                                       Long aHandleIdentifier)
    {
        super(TYPE_TRICKLE, aTransaction, aSessionIdentifier, aHandleIdentifier);
        // The candidate is wrapped when the message is built, so the caller's IceCandidate is
        // passed in only here.
        this.candidate = new TrickleCandidate(aCandidate);
    }

    @Override
    public boolean matches(ProtocolMessage aOther)
    {
        // A non-trickle message never matches; the remaining checks are left to the base class.
        if ( !(aOther instanceof JanusTrickleProtocolMessage) )
        {
            return false;
        }
        return super.matches(aOther);
    }
}
