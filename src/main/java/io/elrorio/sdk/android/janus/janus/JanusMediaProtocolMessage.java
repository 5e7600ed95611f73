/*
 * Parses a Janus "media" notification reporting, for a sender, a media type and whether it is
 * being received.
 */
package io.elrorio.sdk.android.janus.janus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.elrorio.internal.ProtocolMessage;

public class JanusMediaProtocolMessage extends JanusBaseProtocolMessage {
    public static final String MEDIA_TYPE = "media";

    @SerializedName("sender") @Expose
    private Long sender = null;


    @SerializedName("type")
    @Expose
    private String type = null;

    @SerializedName("receiving")
    @Expose
    private Boolean receiving = null;


    /**
     * Gson uses this constructor when parsing, so janus starts as "media" and the message is
     * non-identifying before the JSON fields overwrite it.
     */
    public JanusMediaProtocolMessage() {
        super(MEDIA_TYPE);
    }

    /**
     * Requires a media message with matching base fields and equal senders, two nulls counting as
     * equal; type and receiving are not compared.
     */
    @Override
    public boolean identifyingEquals(ProtocolMessage other) {

        if(!(other instanceof JanusMediaProtocolMessage)) {
            // types do not equal
            return false;
        }
        JanusMediaProtocolMessage oJanus = (JanusMediaProtocolMessage) other;

        if(!super.identifyingEquals(other)) { return false; }

        if(sender == null && oJanus.sender == null) { return true; }
        return sender != null && sender.equals(oJanus.sender);
    }


    @Override
    public String toString() {
        boolean identifying = this.isIdentifying();
        refresh();
        return "    Message{"+this.getClass().getSimpleName()+"} (identifying: "+identifying+", comparator: null):\n" +
                "    janus: media, sender: " +sender+ ", type: " +type+ ", receiving: " +receiving;
    }
}
