package io.elrorio.internal;

/**
 * Turns the raw text of an incoming message into a protocol message.
 */
public interface IProtocolMessageFactory {

    /**
     * Null when the text cannot be parsed.
     */
    ProtocolMessage parse(String rawValue);
}
