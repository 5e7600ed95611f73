/*
 * Builds the Janus "keepalive" request, which carries a transaction and session id and is
 * therefore identifying.
 */
package io.elrorio.sdk.android.janus.janus;

import io.elrorio.internal.ProtocolMessage;

public class JanusKeepAliveRequestProtocolMessage extends JanusAuthenticatedRequestProtocolMessage {

    public static final String KEEPALIVE_TYPE = "keepalive";

    public JanusKeepAliveRequestProtocolMessage(String transaction, Long sessionId) {
        super(KEEPALIVE_TYPE, transaction, sessionId);
    }

    /**
     * Matches only another keepalive with equal transaction and session id; the token is not
     * compared.
     */
    @Override
    public boolean identifyingEquals(ProtocolMessage other) {
        if(!(other instanceof JanusKeepAliveRequestProtocolMessage)) {
            // types do not equal
            return false;
        }

        return super.identifyingEquals(other);
    }
}
