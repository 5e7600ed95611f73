/*
 * One is built for each local ICE candidate, or from null once gathering ends. Exactly one group
 * of fields is non-null, so the JSON carries either sdpMid, sdpMLineIndex and candidate, or
 * completed alone.
 */
package io.elrorio.internal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.webrtc.IceCandidate;

/**
 * The "candidate" object of a Janus trickle request. A null ICE candidate ends trickling and is
 * written as {"completed": true}; Gson leaves out the null fields.
 */
public class TrickleCandidate {

    @SerializedName("sdpMid")
    @Expose
    private final String sdpMid;

    /**
     * Boxed Integer so it can stay null in the completed form.
     */
    @SerializedName("sdpMLineIndex")
    @Expose
    private final Integer sdpMLineIndex;

    @SerializedName("candidate")
    @Expose
    private final String candidate;

    @SerializedName("completed")
    @Expose
    private final Boolean completed;

    public TrickleCandidate(IceCandidate iceCandidate) {
        if (iceCandidate == null) {
            this.sdpMid = null;
            this.sdpMLineIndex = null;
            this.candidate = null;
            this.completed = true;
        } else {
            this.sdpMid = iceCandidate.sdpMid;
            this.sdpMLineIndex = iceCandidate.sdpMLineIndex;
            // The JSON field "candidate" holds IceCandidate.sdp, the candidate line itself.
            this.candidate = iceCandidate.sdp;
            this.completed = null;
        }
    }
}
