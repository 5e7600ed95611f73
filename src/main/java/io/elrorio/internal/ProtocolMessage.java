package io.elrorio.internal;

/**
 * A message of a protocol connection. A message serves as an outgoing or incoming message and as
 * a template that one-shot listeners compare incoming messages against.
 */
public interface ProtocolMessage {

    /**
     * True when the other message is of the same kind (for Janus: the same "janus" type).
     */
    boolean basicEquals(ProtocolMessage other);

    /**
     * True when the other message is of the same kind and also answers the same request (for
     * Janus: the same transaction and session id).
     */
    boolean identifyingEquals(ProtocolMessage other);

    /**
     * True when this message, used as a template, accepts the other message.
     */
    boolean matches(ProtocolMessage other);
}
