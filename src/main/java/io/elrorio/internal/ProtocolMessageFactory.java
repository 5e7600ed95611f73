package io.elrorio.internal;

/**
 * The same as IProtocolMessageFactory, under the name that the factories implement.
 */
public interface ProtocolMessageFactory extends IProtocolMessageFactory {
}
