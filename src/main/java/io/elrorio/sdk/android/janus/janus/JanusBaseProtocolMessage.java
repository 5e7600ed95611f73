package io.elrorio.sdk.android.janus.janus;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.elrorio.internal.DefaultLogger;
import io.elrorio.internal.ILogger;
import io.elrorio.internal.ProtocolMessage;
import io.elrorio.internal.IProtocolMessageFactory;

import java.util.HashMap;

/**
 * class serves as base class for all janus messages (inherits from JSONProtocolMessage).
                   It contains fields (for GSON) that are available in all requests and parameterless
 * constructor to be used on parsing.
 *
 * The "subclasses" call one of the constructors and have possibly additional fields to configure the
 * result message.
 */
public class JanusBaseProtocolMessage extends JSONProtocolMessage {

    /**
     * Messages that Gson builds through the no-argument constructor start out identifying; parse
     * clears the flag afterwards.
     */
    private static final boolean IDENTIFYING_DEFAULT = true;

    /*------------------------ Static JANUS defined string(ids) ------------------------------------*/
    private static final ILogger LOGGER = new DefaultLogger();

    public static ILogger getLogger() {
        return LOGGER;
    }

    /*----------------------------------------------------------------------------------------------*/


    /**"janus":
     * the message type
     */
    @SerializedName("janus")
    @Expose
    private String janus = null;
    /* transaction is an alphanumeric string that we send
    in every request. The janus webtransport uses the same
    value in respective responses, but there are also
    unsolicited events having the transaction field present
    and set to null. So we need that field also in every
    JanusBaseProtocolMessage to be able to determine "type" 'basic equal'
    of responses
     */
    @SerializedName("transaction")
    @Expose
    private String transaction = null;

    @SerializedName("session_id")
    @Expose
    private Long sessionId = null;


    public JanusBaseProtocolMessage() {
        // default constructor used by Gson
        super(IDENTIFYING_DEFAULT);
    }


    /**
     * Without a transaction the message is non-identifying. The factory uses this form for its
     * lookup keys.
     */
    public JanusBaseProtocolMessage(String janus) {
        super( /* isIdentifying */ false);
        this.janus = janus;
    }

    /**
     * With a transaction the message is identifying, so a match also needs equal transaction and
     * session id, not only the same type.
     */
    public JanusBaseProtocolMessage(String janus, String transaction) {
        super( /* isIdentifying */ true);
        this.janus = janus;
        this.transaction = transaction;
    }

    public JanusBaseProtocolMessage(String janus, String transaction, Long sessionId) {
        super( /* isIdentifying */ true);
        this.janus = janus;
        this.transaction = transaction;
        this.sessionId = sessionId;
    }


    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }


    public Long getSessionId() {
        return sessionId;
    }

    public String getTransaction() {
        return transaction;
    }


    @Override
    public boolean basicEquals(ProtocolMessage other) {
        LOGGER.debug("JanusBaseProtocolMessage>>basicEquals here");
        if(!(other instanceof JanusBaseProtocolMessage)) {
            // other type is no JanusBaseProtocolMessage at all
            return false;
        }

        // same instance
        if(this == other) {
            return true;
        }

        JanusBaseProtocolMessage oJanus = (JanusBaseProtocolMessage) other;


        // Apart from the same instance, only the janus type is compared. A null type never
        // matches, not even another null.
        return ( janus != null ) && janus.equals(oJanus.janus);
    }


    @Override
    public int hashCode() {
        // Hashes only the janus type, in line with basicEquals, so messages of one type land in
        // one bucket of the factory map. For example, "ack" hashes the string "J:ack;".
        return ("J:"+janus+";").hashCode();
    }

    @Override
    public String toString() {
        boolean identifying = this.isIdentifying();
        refresh();
        return "    Message{"+this.getClass().getSimpleName()+"} (identifying: "+identifying+", comparator: null):\n    janus: " + janus;
    }


    @Override
    public boolean identifyingEquals(ProtocolMessage other) {

        LOGGER.debug("JanusBaseProtocolMessage>>identifyingEquals here");

        if(!basicEquals(other)) {
            // types do not equal
            return false;
        }

        // type equals for sure now
        JanusBaseProtocolMessage oJanus = (JanusBaseProtocolMessage) other;

        // Null matches null, and a set transaction must equal the other exactly. sessionId follows
        // the same rule, and both must hold: "t1"/5 against "t1"/null does not match.
        boolean transactionMatch = transaction == null && oJanus.transaction == null; //both transaction fields are null
        transactionMatch = transactionMatch || (transaction != null && transaction.equals(oJanus.transaction));

        boolean sessionMatch = sessionId == null && oJanus.sessionId == null;
        sessionMatch = sessionMatch || (sessionId != null && sessionId.equals(oJanus.sessionId));

        return transactionMatch && sessionMatch;
    }


    /**** public static Factory to create and or parse JanusBaseProtocolMessages from JSON input ****/
    public static class JanusProtocolMessageFactory implements IProtocolMessageFactory {

        /**
         * Keys are non-identifying messages carrying only a janus type; values are the classes to
         * parse into.
         */
        private final HashMap<JanusBaseProtocolMessage, Class<? extends JanusBaseProtocolMessage>> messageTypes = new HashMap<>();

        public JanusProtocolMessageFactory() {
            messageTypes.put(new JanusBaseProtocolMessage(JanusAckResponseProtocolMessage.ACK_TYPE), JanusAckResponseProtocolMessage.class);
            messageTypes.put(new JanusBaseProtocolMessage(JanusSuccessMessage.SUCCESS_TYPE), JanusSuccessMessage.class);
            messageTypes.put(new JanusBaseProtocolMessage(JanusEventMessage.EVENT_TYPE), JanusEventMessage.class);
            messageTypes.put(new JanusBaseProtocolMessage(JanusErrorMessage.ERROR_TYPE), JanusErrorMessage.class);
            messageTypes.put(new JanusBaseProtocolMessage(JanusHangupEventProtocolMessage.HANGUP_TYPE), JanusHangupEventProtocolMessage.class);
            messageTypes.put(new JanusBaseProtocolMessage(JanusWebRTCUpProtocolMessage.TYPE_WEBRTCUP), JanusWebRTCUpProtocolMessage.class);
            messageTypes.put(new JanusBaseProtocolMessage(JanusMediaProtocolMessage.MEDIA_TYPE), JanusMediaProtocolMessage.class);
        }

        @Override
        public JanusBaseProtocolMessage parse(String rawValue) {

            JanusBaseProtocolMessage baseMessage;
            try {
                // Malformed JSON is logged and yields null rather than an exception.
                baseMessage = buildGson().fromJson(rawValue, JanusBaseProtocolMessage.class);
            } catch (JsonSyntaxException gsonErr) {
                getLogger().error("GSON failed with exception: "+gsonErr.getMessage());
                return null;
            }
            getLogger().debug("GSON parsed JanusBaseProtocolMessage: "+baseMessage.toString());
            // Cleared so the parsed message carries the same flag as the map keys, which are all
            // non-identifying.
            baseMessage.setIdentifying(false);

            // An unknown janus type is not an error; the plain base message is returned instead.
            Class<? extends JanusBaseProtocolMessage> parsedClass = messageTypes.get(baseMessage);
            if(parsedClass != null) {
                getLogger().debug("factory found matching class from map: "+parsedClass);
                // A second pass over the same raw text fills in the concrete class's extra fields.
                JanusBaseProtocolMessage result = buildGson().fromJson(rawValue, parsedClass);
                getLogger().debug("GSON parsed "+parsedClass+": "+result.toString());

                return result;
            }

            return baseMessage;
        }
    }
}
