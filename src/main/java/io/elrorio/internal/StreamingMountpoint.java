/*
 * Wraps a mountpoint id so watchStream takes a typed argument rather than a bare Long.
 */
package io.elrorio.internal;

/**
 * The id of a Janus streaming mountpoint.
 */
public class StreamingMountpoint {

    public final Long id;

    public StreamingMountpoint(Long id) {
        this.id = id;
    }
}
