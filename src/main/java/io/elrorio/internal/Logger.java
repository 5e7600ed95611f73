package io.elrorio.internal;

/**
 * The same as ILogger, under the name that the janus messages use.
 */
public interface Logger extends ILogger {
}
