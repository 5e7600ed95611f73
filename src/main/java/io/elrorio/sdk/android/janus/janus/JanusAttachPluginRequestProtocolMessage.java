/*
 * Builds the Janus "attach" request that asks for a plugin to be bound, sending the plugin id
 * alongside the inherited janus, transaction and token fields.
 */
package io.elrorio.sdk.android.janus.janus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.elrorio.internal.ProtocolMessage;

public class JanusAttachPluginRequestProtocolMessage extends JanusAuthenticatedRequestProtocolMessage {

    public static final String ATTACH_TYPE = "attach";

    /**
     * The id for the plugin to attach.
     */
    @SerializedName("plugin")
    @Expose
    private final String plugin;


    public JanusAttachPluginRequestProtocolMessage(String transaction, String plugin) {
        super(ATTACH_TYPE, transaction);

        this.plugin = plugin;
    }

    /**
     * Matches only another attach request whose janus type, transaction and session id agree in
     * the base check and whose plugin id is equal, with two null ids counting as equal.
     */
    @Override
    public boolean identifyingEquals(ProtocolMessage other) {

        if(!(other instanceof JanusAttachPluginRequestProtocolMessage)) {return false;}

        if(!super.identifyingEquals(other)) { return false; }

        if(plugin == null && ((JanusAttachPluginRequestProtocolMessage) other).plugin == null) { return true; }
        return plugin != null && plugin.equals(((JanusAttachPluginRequestProtocolMessage) other).plugin);
    }
}
