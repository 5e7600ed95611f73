/*
 * Wraps a mountpoint pin so watchStream takes a typed argument rather than a bare String.
 */
package io.elrorio.internal;

/**
 * The pin of a Janus streaming mountpoint.
 */
public class StreamingPin {

    public final String value;

    public StreamingPin(String value) {
        this.value = value;
    }
}
