/*
 * Callback for one protocol message; janusCall passes one for replies and one for errors.
 */
package io.elrorio.internal;

public interface IMessageListener {

    void onMessage(ProtocolMessage message);
}
