/*
 * Converts between a WebRTC SessionDescription and the jsep JSON object of Janus messages. The
 * public constructor fills type and sdp from a description, and toSessionDescription goes back;
 * VoiceSession uses the latter on the offer Janus sends.
 */
package io.elrorio.internal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.webrtc.SessionDescription;

/**
 * The "jsep" object of Janus messages: a session description as Gson writes and reads it.
 */
public class JsepDescription {

    /**
     * "offer" or "answer".
     */
    @SerializedName("type")
    @Expose
    private String type = null;

    @SerializedName("sdp")
    @Expose
    private String sdp = null;

    /**
     * Used by Gson.
     */
    private JsepDescription() {
    }

    public JsepDescription(SessionDescription description) {
        // canonicalForm and fromCanonicalForm are inverse, so a round trip keeps the type.
        this.type = description.type.canonicalForm();
        this.sdp = description.description;
    }

    public SessionDescription toSessionDescription() {
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
    }
}
