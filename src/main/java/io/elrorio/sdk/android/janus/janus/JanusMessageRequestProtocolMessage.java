/*
 * Builds the "message" request sent to one plugin handle within a session, carrying a request body
 * and, for some requests, a session description. Each request method (watch, joinAsPublisher,
 * stop, unpublish, start, publish) replaces the whole body with a new Body holding only the fields
 * that request uses. Only start and publish set jsep, and no method clears it, so a jsep set
 * earlier stays on the object if another request method is called after it. The fields marked with
 * @Expose are mapped by Gson under the names in their @SerializedName annotations.
 */
package io.elrorio.sdk.android.janus.janus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.elrorio.internal.JsepDescription;

import org.webrtc.SessionDescription;

import java.util.Objects;

public class JanusMessageRequestProtocolMessage extends JanusPluginRequestProtocolMessage
{
    public final static String MESSAGE_TYPE = "message";
    @Expose
    @SerializedName("body")
    private Body body = null;
    @Expose
    @SerializedName("jsep")
    private JsepDescription jsep = null;

    public JanusMessageRequestProtocolMessage(String aTransaction,
                                              Long aSessionIdentifier,
                                              Long aHandleIdentifier)
    {
        super(MESSAGE_TYPE, aTransaction, aSessionIdentifier, aHandleIdentifier);
    }

    /**
     *
     * @param aStreamingWatchIdentifier The videocall identifier to watch/call
     * @param aStreamingWatchPin The pin needed to watch/call the videocall
     */
    public  void watch(Long aStreamingWatchIdentifier,
                       String aStreamingWatchPin)
    {
        // The Body constructor takes the pin before the identifier, which is the reverse of this
        // method's parameter order; the identifier goes into the "id" field.
        this.body = new Body("watch", aStreamingWatchPin, aStreamingWatchIdentifier);
    }

    public void joinAsPublisher(Long aVideoRoomIdentifier,
                                String aVideoRoomPin)
    {
        // Uses the static factory because a join needs room, ptype and pin, and no Body
        // constructor sets those fields.
        this.body = Body.create("join", aVideoRoomIdentifier, "publisher", aVideoRoomPin);
    }

    public void stop()
    {
        this.body = new Body("stop");
    }

    public void unpublish()
    {
        this.body = new Body("unpublish");
    }

    @Override
    public String toString()
    {
        String simpleName = this.getClass().getSimpleName();
        boolean identifying = isIdentifying();
        getComparator();
        // The body is appended through Body.toString, so audio, video and data do not appear in
        // this text.
        return "    Message{" +
                simpleName +
                "}" +
                " (identifying: " +
                identifying +
                ", comparator: null):" +
                "\n    janus: message" +
                "\nBody: " +
                this.body;
    }

    public void start(SessionDescription aDescription)
    {
        this.body = new Body("start");
        // The given SessionDescription is wrapped in a JsepDescription, which is sent under "jsep"
        // next to a body that holds only the request name.
        this.jsep = new JsepDescription(aDescription);
    }

    public void publish(SessionDescription aDescription)
    {
        // The boolean constructor also sets data to false, so this publish body asks for audio
        // true, video false and data false.
        this.body = new Body("publish", true, false);
        this.jsep = new JsepDescription(aDescription);
    }

    
    /**
     * Gson-mapped request body; each way of building it sets a different subset of fields and
     * leaves the rest null.
     */
    public static class  Body
    {
        public static Body create(String aRequest,
                                  Long aVideoRoomIdentifier,
                                  String aParticipantType,
                                  String aVideoRoomPin)
        {
            Body result = new Body();
            result.request = aRequest;
            result.room = aVideoRoomIdentifier;
            result.ptype = aParticipantType;
            result.pin = aVideoRoomPin;
            return result;
        }
        @Expose
        @SerializedName("request")
        private String request = null;
        @Expose
        @SerializedName("room")
        private Long room = null;
        @Expose
        @SerializedName("ptype")
        private String ptype = null;     //  publisher
        @Expose
        @SerializedName("audio")
        private Boolean audio = null;
        @Expose
        @SerializedName("video")
        private Boolean video = null;
        @Expose
        @SerializedName("data")
        private Boolean data = null;
        @Expose
        @SerializedName("id")
        private Long id = null;
        @Expose
        @SerializedName("pin")
        private String pin = null;

        
        /**
         * Used by create, which fills in the fields itself after construction.
         */
        public Body()
        {
        }

        @Override
        public String toString()
        {
            // Prints request, room, ptype, id and pin, with id and pin labelled as streaming-watch
            // values; audio, video and data are left out.
            StringBuilder result = new StringBuilder();
            result.append("request: ");
            result.append(this.request);

            result.append(" room: ");
            result.append(this.room);

            result.append(" ptype: ");
            result.append(this.ptype);

            result.append(" streamingWatchId: ");
            result.append(this.id);

            result.append(" streamingWatchPin: ");
            result.append(this.pin);
            return result.toString();
        }
        
        public Body(String aRequestType)
        {
            this.request = aRequestType;
        }

        public Body(String aRequestType, String aPin, Long aVideoCallIdentifier)
        {
            this.request = aRequestType;
            this.id = aVideoCallIdentifier;
            this.pin = aPin;
        }

        public Body(String aRequestType, boolean aAudio, boolean aVideo)
        {
            this.request = aRequestType;
            this.audio = aAudio;
            this.video = aVideo;
            // Data is always false with this constructor, whatever audio and video are.
            this.data = false;
        }
        

        @Override
        public boolean equals(Object aObject)
        {
            // Compares all eight fields with the null-safe Objects.equals, so two fields that are
            // both null count as equal; hashCode hashes the same eight fields, so equal bodies
            // hash alike.
            if (!(aObject instanceof Body)) {
                return false;
            }
            Body other = (Body) aObject;
            return Objects.equals(request, other.request) && Objects.equals(room, other.room)
                    && Objects.equals(ptype, other.ptype) && Objects.equals(audio, other.audio)
                    && Objects.equals(video, other.video) && Objects.equals(data, other.data)
                    && Objects.equals(id, other.id) && Objects.equals(pin, other.pin);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(request, room, ptype, audio, video, data, id, pin);
        }
    }
}
