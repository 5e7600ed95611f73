/*
 * Abstract base for requests aimed at one plugin handle; it adds a "handle_id" field on top of the
 * authenticated request's type, transaction and session.
 */
package io.elrorio.sdk.android.janus.janus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class JanusPluginRequestProtocolMessage extends JanusAuthenticatedRequestProtocolMessage
{
    @Expose
    @SerializedName("handle_id")
    private Long handleId;

    

    public JanusPluginRequestProtocolMessage(String aJanusType,
                                             String aTransaction,
                                             Long aSessionIdentifier,
                                             Long aHandleIdentifier)
    {
        super(aJanusType, aTransaction, aSessionIdentifier);
        // The handle identifier is stored as given, including null.
        this.handleId = aHandleIdentifier;
    }
}
