package io.elrorio.sdk.android.janus.janus;

import io.elrorio.internal.ProtocolMessage;

/**
 * Request that opens a session. It is built with a transaction, so it is identifying; a token can
 * be set through the parent class.
 */
public class JanusCreateSessionRequestProtocolMessage extends JanusAuthenticatedRequestProtocolMessage {

    public static final String CREATE_TYPE = "create";


    public JanusCreateSessionRequestProtocolMessage(String transaction) {
        super(CREATE_TYPE, transaction);
    }

    @Override
    public boolean identifyingEquals(ProtocolMessage other) {

        if(!(other instanceof JanusCreateSessionRequestProtocolMessage)) {
            // types do not equal
            return false;
        }

        // the basic comparison already only looks at the janus field, so we don't need additional checks here.
        return super.identifyingEquals(other);
    }

    @Override
    public String toString() {
        boolean identifying = this.isIdentifying();
        refresh();
        return "    Message{"+this.getClass().getSimpleName()+"} (identifying: "+identifying+", comparator: null):\n    janus: create";
    }
}
