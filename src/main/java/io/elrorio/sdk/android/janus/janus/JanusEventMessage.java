/*
 * Represents a Janus "event" message, whose plugindata holds a plugin name and a data block
 * carrying either an error (error_code, error) or plugin-specific fields, plus an optional jsep
 * session description. The error helpers walk from plugindata to data and tolerate either being
 * absent, and JanusErrorMessage can be built from an event to turn an embedded error into its own
 * message. Identity matching reuses the base transaction and session check and ignores sender,
 * plugindata and jsep.
 */
package io.elrorio.sdk.android.janus.janus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.elrorio.internal.JsepDescription;
import io.elrorio.internal.ProtocolMessage;

public class JanusEventMessage extends JanusBaseProtocolMessage {

    public static final String EVENT_TYPE = "event";


    @SerializedName("sender")
    @Expose
    private Long sender = null;


    @SerializedName("plugindata")
    @Expose
    private PluginData pluginData = null;

    @SerializedName("jsep")
    @Expose
    private JsepDescription jsep = null;


    public JanusEventMessage(String transaction, Long sessionId) {
        super(EVENT_TYPE, transaction, sessionId);
    }


    @Override
    public boolean identifyingEquals(ProtocolMessage other) {
        // Only another event can match; the base check then compares janus type, transaction and
        // session id.
        if(!(other instanceof JanusEventMessage)) {
            // types do not equal
            return false;
        }

        return super.identifyingEquals(other);
    }


    /**
     * Returns null if plugindata or its data block is missing; otherwise the error_code, which is
     * itself null when the event carries no code.
     */
    public Integer getErrorCode() {
        if(pluginData == null) return null;
        PluginData.Data pluginDataContent = pluginData.getData();
        if(pluginDataContent == null) return null;

        return PluginData.Data.getErrorCode(pluginDataContent);
    }


    /**
     * Same null-tolerant walk as getErrorCode, but yields the error text.
     */
    public String getErrorMessage() {
        if(pluginData == null) return null;
        PluginData.Data pluginDataContent = pluginData.getData();
        if(pluginDataContent == null) return null;

        return PluginData.Data.getError(pluginDataContent);
    }


    public PluginData getPluginData() { return pluginData; }


    public JsepDescription getJsep() { return jsep; }


    /**
     * True when either the code or the text is present, so an event with only an error string
     * still counts; final so subclasses cannot change the rule.
     */
    public final boolean hasError() {
        if(pluginData == null) return false;
        PluginData.Data data = pluginData.getData();
        if(data == null) return false;
        return (PluginData.Data.getErrorCode(data) != null || PluginData.Data.getError(data) != null);
    }


    public static class PluginData {

        @SerializedName("plugin")
        @Expose
        private String plugin = null;


        @SerializedName("data")
        @Expose
        private Data data = null;

        public Data getData() {
            return data;
        }



        /**
         * Compares only the plugin name and ignores data; two null names are equal.
         */
        @Override
        public boolean equals(Object other) {
            if(!(other instanceof PluginData))                    // other class
                return false;

            if(plugin == null && ((PluginData) other).plugin == null) {
                return true;                                                //both are null
            }

            return plugin != null && plugin.equals(((PluginData) other).plugin);
        }
        @Override
        public String toString() {
            return "plugin: " + plugin +"  data: "+data;
        }


        public static class Data {

            /*---------------------------------------Error-----------------------------------*/
            @SerializedName("error_code")
            @Expose
            private Integer errorCode = null;

            @SerializedName("error")
            @Expose
            private String error = null;

            /**
             * These static accessors take the instance as an argument; passing null throws
             * NullPointerException, so callers check for null first.
             */
            public static Integer getErrorCode(Data data) {
                return data.errorCode;
            }

            public static String getError(Data data) {
                return data.error;
            }


            /*---------------------------------------VideoRoom-----------------------------------*/
            @SerializedName("videoroom")
            @Expose
            private String videoRoom = null;

            @SerializedName("streaming")
            @Expose
            private String streaming = null;

            @SerializedName("room")
            @Expose
            private Long room = null;

            /**
             * Labelled as the participant id in the videoroom branch of toString, and exposed
             * through getId.
             */
            @SerializedName("id")
            @Expose
            private Long id = null;

            @SerializedName("display")
            @Expose
            private String display = null;

            @SerializedName("started")
            @Expose
            private String started = null;  //not used

            public Long getId() { return id; }

            @Override
            public boolean equals(Object other) {
                return false;
            }


            /**
             * Picks the first matching view: error fields win, then videoroom, then streaming; for
             * example, data with both error_code and videoroom set prints only the error line.
             */
            @Override
            public String toString() {
                if(errorCode != null || error != null) {
                    return "error_code = "+errorCode+", error = \""+error+"\"";
                }
                else if(videoRoom != null) {
                    return "videoroom: "+videoRoom+"  room: "+room+"  id(participantId): "+id+"  display(feedDisplayName): "+display;
                }
                else if(streaming != null) {
                    return "streaming: "+streaming;
                }
                else {
                    return "<JanusEventResponseProtocolMessage> without errorCode/ErrorMessage and videoRoomMessageContent or streamingMessageContent";
                }
            }
        }

    }

    @Override
    public String toString() {
        boolean identifying = this.isIdentifying();
        // The identifying flag is read before refresh() runs, so the printed value is the state
        // prior to that call.
        refresh();
        return "    Message{"+this.getClass().getSimpleName()+"} (identifying: "+identifying+", comparator: null):\n    janus: event";
    }
}
