/*
 * Adds an optional token to Janus requests; since the shared Gson builder leaves null fields out,
 * the token appears in the JSON only after setToken is called with a value.
 */
package io.elrorio.sdk.android.janus.janus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class JanusAuthenticatedRequestProtocolMessage extends JanusBaseProtocolMessage {

    // Token sent with authenticated requests
    @SerializedName("token")
    @Expose
    private String token = null;

    public void setToken(String token) {
        this.token = token;
    }

    public JanusAuthenticatedRequestProtocolMessage(String janus) { super(janus); }

    public JanusAuthenticatedRequestProtocolMessage(String janus, String transaction) { super(janus, transaction); }

    public JanusAuthenticatedRequestProtocolMessage(String janus, String transaction, Long sessionId) { super(janus, transaction, sessionId); }
}
