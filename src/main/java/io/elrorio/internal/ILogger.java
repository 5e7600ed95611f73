/*
 * Logging interface with one method per severity level, each taking a plain message.
 */
package io.elrorio.internal;

public interface ILogger {

    void debug(String message);

    void verbose(String message);

    void warn(String message);

    void error(String message);
}
