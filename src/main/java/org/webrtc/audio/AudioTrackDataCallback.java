/*
 * Callback interface for recorded audio, giving each buffer with its audio format, channel count
 * and sample rate.
 */
package org.webrtc.audio;

import java.nio.ByteBuffer;

public interface AudioTrackDataCallback
{
    void onAudioDataRecorded(int audioFormat, int channelCount, int sampleRate, ByteBuffer audioBuffer);
}
