/*
 * Models the "success" reply, with an optional "data" object carrying an id and an optional
 * "plugindata" object carrying a plugin's reply. The error accessors go from pluginData to its
 * inner Data and return null when either level is missing. hasError treats the reply as failed
 * when that inner Data holds an error code, an error text, or both. matches accepts only another
 * JanusSuccessMessage and then leaves the rest of the check to the base class.
 */
package io.elrorio.sdk.android.janus.janus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.elrorio.internal.ProtocolMessage;

import java.util.ArrayList;

public class JanusSuccessMessage extends JanusBaseProtocolMessage
{
    public final static String SUCCESS_TYPE = "success";
    @Expose
    @SerializedName("data")
    private Data data = null;
    @Expose
    @SerializedName("plugindata")
    private PluginData pluginData = null;

    /**
     * Sets the session id together with the transaction; the constructor further down passes only
     * the transaction.
     */
    public JanusSuccessMessage(String aTransaction, Long aSessionId)
    {
        super(SUCCESS_TYPE, aTransaction, aSessionId);
    }

    @Override
    public boolean matches(ProtocolMessage aOther)
    {
        // A reply of any other message class never matches, even if it has the same transaction.
        if ( !(aOther instanceof JanusSuccessMessage) )
        {
            return false;
        }
        return super.matches(aOther);
    }

    public JanusSuccessMessage(String aTransaction)
    {
        super(SUCCESS_TYPE, aTransaction);
    }

    public Data getData()
    {
        return this.data;
    }

    /**
     * Returns null when pluginData is missing or has no inner data; otherwise it returns the
     * parsed "error_code", which can itself be null.
     */
    public Integer getErrorCode()
    {
        if ( this.pluginData == null )
        {
            return null;
        }
        
        PluginData.Data pluginDataContent = PluginData.getData(this.pluginData);
        if ( pluginDataContent == null )
        {
            return null;
        }
        
        return PluginData.Data.getErrorCode(pluginDataContent);
    }

    public String getError()
    {
        if ( this.pluginData == null )
        {
            return null;
        }
        
        PluginData.Data pluginDataContent = PluginData.getData(this.pluginData);
        if ( pluginDataContent == null )
        {
            return null;
        }
        
        return PluginData.Data.getError(pluginDataContent);
    }

    /**
     * Final, so subclasses cannot change the rule. For example, plugin data with "error_code" 426
     * and no "error" text gives true, and plugin data with neither field gives false.
     */
    public final boolean hasError()
    {
        if ( this.pluginData != null )
        {
            PluginData.Data pluginDataContent = PluginData.getData(this.pluginData);
            if ( pluginDataContent != null )
            {
                return (PluginData.Data.getErrorCode(pluginDataContent) != null) ||
                        (PluginData.Data.getError(pluginDataContent) != null);
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        String simpleName = this.getClass().getSimpleName();
        boolean identifying = isIdentifying();
        getComparator();
        return "    Message{" +
                simpleName +
                "}" +
                " (identifying: " +
                identifying +
                ", comparator: null):" +
                "\n    janus: success";
    }

    /**
     * Gson-mapped "plugindata" object: the plugin name and that plugin's reply data.
     */
    public static class PluginData
    {
        @Expose
        @SerializedName("plugin")
        private String plugin = null;
        @Expose
        @SerializedName("data")
        private Data data = null;
        /**
         * Static accessor that reads the field directly, so the caller must pass a non-null
         * PluginData; the methods above check for null before calling it.
         */
        public static Data getData(PluginData aPluginData)
        {
            return aPluginData.data;
        }
        
        @Override
        public boolean equals(Object aObject)
        {
            if ( !(aObject instanceof PluginData) )
            {
                return false;
            }
            
            // Equality looks only at the plugin name and ignores data; two objects that both have
            // no name are equal.
            if ( this.plugin == null && ((PluginData) aObject).plugin == null )
            {
                return true;
            }
            
            return this.plugin != null &&
                    this.plugin.equals(((PluginData) aObject).plugin);
        }

        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder();
            result.append("plugin: ");
            result.append(this.plugin);
            result.append("  data: ");
            result.append(this.data);
            return result.toString();
        }
        
        /**
         * Plugin reply payload, holding either error fields or video-room fields such as the room
         * number and its participants.
         */
        public static class Data
        {
            @Expose
            @SerializedName("error_code")
            private Integer errorCode = null;
            @Expose
            @SerializedName("error")
            private String error = null;
            @Expose
            @SerializedName("videoroom")
            private String videoRoom = null;
            @Expose
            @SerializedName("room")
            private Long room = null;
            @Expose
            @SerializedName("participants")
            private ArrayList<Participant> participants = null;
            
            public static Integer getErrorCode(Data aData)
            {
                return aData.errorCode;
            }
            
            public static String getError(Data aData)
            {
                return aData.error;
            }
            
            @Override
            public String toString()
            {
                // The error form is chosen when either error field is set, so a reply with an
                // error shows only error_code and error and hides the room details.
                if (this.errorCode != null || this.error != null)
                {
                    StringBuilder s = new StringBuilder();
                    s.append("error_code = ");
                    s.append(this.errorCode);
                    s.append(", error = \"");
                    s.append(this.error);
                    s.append("\"");
                    return s.toString();
                }
                else
                {
                    StringBuilder s = new StringBuilder();
                    s.append("videoroom: ");
                    s.append(this.videoRoom);
                    s.append("  room: ");
                    s.append(this.room);
                    s.append("  participants: ");
                    s.append(this.participants);
                    return s.toString();
                }
            }

            @Override
            public boolean equals(Object aObject)
            {
                // Returns false for every argument, including the same instance.
                return false;
            }

            
            /**
             * One entry of the "participants" list, as read from the plugin reply.
             */
            public static class Participant
            {
                @Expose
                @SerializedName("id")
                private Long id = null;
                @Expose
                @SerializedName("display")
                private String display = null;
                @Expose
                @SerializedName("publisher")
                private Boolean publisher = null;
                @Expose
                @SerializedName("talking")
                private Boolean talking = null;
                
                @Override
                public String toString()
                {
                    StringBuilder s = new StringBuilder();
                    s.append("participant{ id: ");
                    s.append(this.id);
                    s.append("  display: ");
                    s.append(this.display);
                    s.append("  publisher: ");
                    s.append(this.publisher);
                    s.append("  talking: ");
                    s.append(this.talking);
                    s.append(" }");
                    return s.toString();
                }
            }
        }
    }
    
    /**
     * Gson-mapped "data" object of the success reply, which carries only an id.
     */
    public static class Data 
    {
        @Expose
        @SerializedName("id")
        private Long id = null;
        public Long getId()
        {
            return this.id;
        }

        @Override
        public boolean equals(Object aObject)
        {
            if (!(aObject instanceof Data))
            {
                return false;
            }

            // Null-safe comparison of ids: both null counts as equal, and one null counts as not
            // equal.
            if (this.id == null && ((Data) aObject).id == null)
            {
                return true;
            }

            return this.id != null && this.id.equals(((Data) aObject).id);
        }

        @Override
        public String toString() 
        {
            StringBuilder result = new StringBuilder();
            result.append("id: ");
            result.append(this.id);
            result.append("  ");
            
            result.append("id: ");
            result.append(this.id);
            
            return result.toString();
        }
    }
}
