package io.elrorio.internal;

/**
 * Marks the state type of a protocol connection, such as JanusProtocolConnection.ProtocolState.
 */
public interface IProtocolState {
}
