/*
 * Runs a Janus-style signalling session over a WebSocket and exposes its session and plugin
 * operations. The constructor wires the transport callbacks: when the socket opens, state becomes
 * CONNECTED, a session is created, and on success a 30-second keep-alive starts and state becomes
 * READY. Each request method checks the state, the session id and, where needed, a plugin handle.
 * It then builds a message with a fresh UUID transaction id, registers a paired success/error
 * one-shot listener keyed on that id, and sends through sendMessage, which stamps the session id
 * and auth token. The shared state is sessionId, the two handle ids, and the main-looper handler
 * that drives keep-alive. Calls must follow the order connect, then attachVideoRoom or
 * attachStreaming, then the join/publish or watch/start/trickle/stop calls.
 */
package io.elrorio.sdk.android.janus.janus;

import android.os.Handler;
import android.os.Looper;

import io.elrorio.internal.BaseProtocolConnection;
import io.elrorio.internal.DefaultLogger;
import io.elrorio.internal.ILogger;
import io.elrorio.internal.IMessageListener;
import io.elrorio.internal.IProtocolMessageFactory;
import io.elrorio.internal.IProtocolState;
import io.elrorio.internal.JanusConfig;
import io.elrorio.internal.ProtocolMessage;
import io.elrorio.internal.StreamingMountpoint;
import io.elrorio.internal.StreamingPin;
import io.elrorio.internal.TransportConnectionSettings;
import io.elrorio.internal.WebSocketTransport;

import java.util.UUID;

import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.WebSocket;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class JanusProtocolConnection extends BaseProtocolConnection {

    /**
     * One static logger is shared by every connection instance; the transport callbacks and all
     * request methods log through it.
     */
    private static final ILogger logger = new DefaultLogger();

    /**
     * getMessageFactory returns this factory, so the base class and transport build Janus message
     * types from incoming text.
     */
    private final IProtocolMessageFactory messageFactory = new JanusBaseProtocolMessage.JanusProtocolMessageFactory();

    /**
     * The WebSocket transport is created once in the constructor. Both sendMessage and disconnect
     * read its webSocket field under transport.lock, so a close cannot race with a send.
     */
    private final WebSocketTransport transport;

    /**
     * While non-null, the keep-alive task reschedules itself. It is set in the constructor and
     * again in connect, and set to null in stopKeepAlive.
     */
    private Handler handler;

    /**
     * The session id is null until a create-session success arrives. While set, sendMessage copies
     * it onto every outgoing message, and invalidateSession resets it.
     */
    private Long sessionId = null;

    /**
     * The videoroom handle is stored only when attachVideoRoom succeeds with updateState true.
     * joinVideoRoomAsPublisher and publishToVideoRoom refuse to run while it is null.
     */
    private Long videoRoomHandleId = null;

    /**
     * The streaming handle is stored only when attachStreaming succeeds with updateState true. It
     * is needed by watchStream, startStreaming, trickle and stopStreaming, and a successful
     * stopStreaming clears it.
     */
    private Long streamingHandleId = null;

    /**
     * sendMessage copies this token onto each authenticated request message at send time, so
     * changing it affects all later requests.
     */
    private String authToken;

    /**
     * Holds the currently scheduled keep-alive runnable so stopKeepAlive can remove it from the
     * handler queue.
     */
    private Runnable keepAliveTask = null;

    /**
     * Casts to the Janus message type before handing off to handleMessage, so a message of any
     * other ProtocolMessage type throws ClassCastException here.
     */
    @Override
    public void receiveProtocolMessage(ProtocolMessage message) {
        handleMessage((JanusBaseProtocolMessage) message);
    }

    /**
     * Casts and forwards to sendMessage, so session-id and token stamping also apply to messages
     * sent through the base-class interface.
     */
    @Override
    public void sendProtocolMessage(ProtocolMessage message) {
        sendMessage((JanusBaseProtocolMessage) message);
    }

    @Override
    public IProtocolMessageFactory getMessageFactory() {
        return messageFactory;
    }

    /**
     * Builds the transport settings (Janus protocol name, API key, SSL flag, and a 5-second
     * transport ping separate from the 30-second Janus keep-alive) and installs the transport
     * callbacks. It does not open the socket; connect does that.
     */
    public JanusProtocolConnection(String hostname, String apiKey, JanusConfig janusConfig, boolean isSsl, ConnectionSpec connectionSpec, X509TrustManager trustManager) {
        super(ProtocolState.DISCONNECTED);
        TransportConnectionSettings transportConnectionSettings = new TransportConnectionSettings();
        transportConnectionSettings.protocol = "janus-protocol";
        transportConnectionSettings.apiKey = apiKey;
        transportConnectionSettings.pingIntervalSeconds = 5;
        transportConnectionSettings.useSsl = isSsl;

        transport = new WebSocketTransport(hostname, transportConnectionSettings, connectionSpec, trustManager);

        // Runs when the socket opens. It moves to CONNECTED first because createSession only
        // proceeds in CONNECTED or READY, and READY is set only after the session id has been
        // stored.
        transport.openedListener = () -> {
            logger.debug("ITransportConnection.TransportOpenedListener>>onTransportOpened()");
            setState(ProtocolState.CONNECTED);
            // No error listener is passed, so a failed create leaves the state at CONNECTED with
            // no keep-alive running.
            createSession(message -> {
                scheduleKeepAlive(30);
                setState(ProtocolState.READY);
            }, null);
        };

        // Incoming raw text is passed to the base class's handleIncomingMessage for parsing and
        // dispatch.
        transport.messageListener = (receivedMessage) -> {
            logger.debug("ITransportConnection.TransportMessageListener>>onTransportMessage(): '" + receivedMessage + "'");
            handleIncomingMessage(receivedMessage);
        };

        // Keep-alive stops as soon as the socket starts closing, so no more keep-alive requests
        // are queued against a closing connection.
        transport.closingListener = () -> {
            logger.debug("ITransportConnection.TransportClosingListener>>onTransportClosing()");
            stopKeepAlive();
        };

        // Only logs; the protocol state is not changed here, so it stays at whatever disconnect or
        // the error listener set.
        transport.closedListener = () -> {
            logger.debug("ITransportConnection.TransportClosedListener>>onTransportClosed()");
        };

        // A transport error moves to TRANS_ERROR. Every request method except
        // unpublishFromVideoRoom then refuses to run until a new session reaches READY.
        transport.errorListener = t -> {
            logger.error("ITransportConnection.TransportErrorListener>>onTransportError()");
            setState(ProtocolState.TRANS_ERROR);
        };

        // Keep-alive runs on the main looper. stopKeepAlive() clears the handler and connect()
        // assigns a new one, so each new session gets its keep-alive.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Removes the pending keep-alive run, then nulls the handler so a run already in progress does
     * not post itself again. If the handler is already null, nothing is touched.
     */
    private void stopKeepAlive() {
        if (handler != null) {
            if (keepAliveTask != null) {
                handler.removeCallbacks(keepAliveTask);
                keepAliveTask = null;
            }
            handler = null;
        }
    }

    /**
     * This prefix is prepended to the outgoing-message debug line in sendMessage.
     */
    @Override
    public String getLogPrefix() {
        return "\uD83C\uDF99 Janus ";
    }

    /**
     * Only READY counts as ready. CONNECTED, reached before a session exists, does not.
     */
    @Override
    public boolean isReady() {
        return getState() == JanusProtocolConnection.ProtocolState.READY;
    }

    /**
     * The token is stored before connecting so every authenticated request of the new session
     * carries it.
     */
    public void connectWithAuthToken(String authToken) {
        setAuthToken(authToken);
        connect();
    }

    /**
     * Only allowed from DISCONNECTED; in any other state it warns and returns without side
     * effects.
     */
    public void connect() {
        if (getState() != ProtocolState.DISCONNECTED) {
            logger.warn("connectProtocol() called when state is already : " + getState());
            return;
        }
        setState(ProtocolState.CONNECTING);
        // A fresh handler is needed because stopKeepAlive nulls it. Without this, keep-alive would
        // not run after a reconnect.
        handler = new Handler(Looper.getMainLooper());

        logger.debug("connectProtocol(): calling invalidateSession()");
        // Clears the session and handle ids from any earlier session so sendMessage does not stamp
        // a stale session id onto the new create request.
        invalidateSession();

        if (!transport.isConnected()) {
            transport.connect();
        }
    }

    /**
     * clearListeners runs before the state check, so listeners are dropped even when the call
     * returns early as already disconnected.
     */
    public void disconnect() {
        clearListeners();
        if ((getState() == ProtocolState.DISCONNECTED) || (getState() == ProtocolState.DISCONNECTING)) {
            logger.debug("disconnectProtocol() called when state is already : " + getState());
            return;
        }

        setState(ProtocolState.DISCONNECTING);

        // Keep-alive is stopped before the session is invalidated, so no keep-alive request goes
        // out carrying a null session id.
        stopKeepAlive();

        logger.debug("disconnectProtocol(): calling invalidateSession()");
        invalidateSession();

        // Close code 1000 is the WebSocket normal-closure code. Nulling webSocket under the lock
        // makes later sendMessage calls drop their messages silently.
        if (transport.isConnected()) {
            synchronized (transport.lock) {
                WebSocket webSocket = transport.webSocket;
                if (webSocket != null) {
                    webSocket.close(1000, "purpose fulfilled");
                }
                transport.webSocket = null;
            }
        }
        // The state becomes DISCONNECTED right away, without waiting for the transport's closed
        // callback, so connect can be called again immediately.
        setState(ProtocolState.DISCONNECTED);
    }

    public void setAuthToken(String token) {
        authToken = token;
    }

    /**
     * The first debug line serializes the message before the session id and token are stamped, so
     * it shows the message as the caller built it.
     */
    public void sendMessage(JanusBaseProtocolMessage protocolMessage) {
        logger.debug(getLogPrefix() + "\uD83D\uDCE4 outgoing: " + protocolMessage.toJson());

        // Only stamped when non-null, so the create-session request (sent after invalidateSession)
        // goes out without a session id.
        if (sessionId != null) {
            protocolMessage.setSessionId(sessionId);
        }

        if (protocolMessage instanceof JanusAuthenticatedRequestProtocolMessage) {
            ((JanusAuthenticatedRequestProtocolMessage) protocolMessage).setToken(authToken);
        }

        // Serialized after stamping. If the socket is gone the message is dropped without an error
        // or callback, and its one-shot listeners are never completed.
        String json = protocolMessage.toJson();
        synchronized (transport.lock) {
            WebSocket webSocket = transport.webSocket;
            if (webSocket != null) {
                webSocket.send(json);
            }
        }
    }

    // Success and event responses that carry an error are passed on as error messages
    public <M extends JanusBaseProtocolMessage> void handleMessage(M message) {
        if (message.getClass() == JanusSuccessMessage.class) {
            logger.debug("JanusProtocolConnection\u00bbhandleMessage(message:) here, got a JanusSuccessResponseProtocolMessage: "
                    + message);
            JanusSuccessMessage successMessage = (JanusSuccessMessage) message;
            if (successMessage.hasError()) {
                super.receiveProtocolMessage(new JanusErrorMessage(successMessage));
                return;
            }
        }
        if (message.getClass() == JanusEventMessage.class) {
            logger.debug("JanusProtocolConnection\u00bbhandleMessage(message:) here, got a JanusEventResponseProtocolMessage: "
                    + message);
            JanusEventMessage eventMessage = (JanusEventMessage) message;
            if (eventMessage.hasError()) {
                super.receiveProtocolMessage(new JanusErrorMessage(eventMessage));
                return;
            }
        }
        super.receiveProtocolMessage(message);
    }

    /**
     * Accepted in CONNECTED (first session, from the opened listener) or READY (a new session on a
     * live socket). It clears the old ids first so the request is sent with no session id.
     */
    public void createSession(IMessageListener onSuccessMessageListener, IMessageListener onErrorMessageListener) {
        if ((getState() != JanusProtocolConnection.ProtocolState.CONNECTED) && (getState() != JanusProtocolConnection.ProtocolState.READY)) {
            logger.warn("createSession() called in an invalid state: " + getState());
            return;
        }

        // invalidate janus session
        logger.debug("createSession(): calling invalidateSession()");
        invalidateSession();

        // The same UUID goes into the request and both response templates; that shared transaction
        // id pairs the reply with these listeners.
        String transactionId = newTransactionId();
        JanusCreateSessionRequestProtocolMessage protocolMessage = new JanusCreateSessionRequestProtocolMessage(transactionId);
        logger.debug("createSession() sending JanusCreateSessionRequestProtocolMessage: '" + JSONProtocolMessage.buildGson().toJson(protocolMessage) + "'");

        JanusSuccessMessage successMessage = new JanusSuccessMessage(transactionId);
        JanusErrorMessage errorMessage = new JanusErrorMessage(transactionId);

        // Each listener removes its partner when it fires, so exactly one of success or error runs
        // per transaction.
        addOneShotListener(successMessage, message -> {
            JanusSuccessMessage m = (JanusSuccessMessage) message;
            logger.verbose("InternalOneShotMessageListener(create)>>execute(JanusSuccessResponseProtocolMessage): " + m.toString());
            removeOneShotListener(errorMessage);
            // The new session id comes from the success payload's data id. Later requests and
            // keep-alives are stamped with it.
            sessionId = m.getData().getId();
            if (onSuccessMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(create)>>execute(JanusSuccessResponseProtocolMessage) calling onSuccessMessageListener");
                onSuccessMessageListener.onMessage(m);
            }
        });

        addOneShotListener(errorMessage, message -> {
            JanusErrorMessage m = (JanusErrorMessage) message;
            logger.verbose("InternalOneShotMessageListener(create)>>execute(JanusErrorResponseProtocolMessage): " + m.toString());
            removeOneShotListener(successMessage);
            if (onErrorMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(create)>>execute(JanusErrorResponseProtocolMessage) calling onErrorMessageListener");
                onErrorMessageListener.onMessage(m);
            }
        });

        // Listeners are registered before sending, so a reply that arrives immediately still finds
        // them.
        sendMessage(protocolMessage);
    }

    public Long getSessionId() {
        return sessionId;
    }

    public Long getVideoRoomHandleId() {
        return videoRoomHandleId;
    }

    /**
     * Clears the session id and both plugin handles, because handles belong to a session and
     * cannot outlive it.
     */
    public void invalidateSession() {
        logger.debug("invalidateSession() here");
        this.sessionId = null;
        this.invalidatePluginHandles(true, true);
    }

    /**
     * Passes a null candidate, which is what separates this end-of-trickle call from
     * trickleStreamingCandidate. It is fire-and-forget: no response listener is registered.
     */
    public void completeStreamingTrickle() {
        if (getState() != ProtocolState.READY) {
            logger.warn("pluginStreamingCompleteTrickle() called in an invalid state: " + getState());
            return;
        }

        if (sessionId == null) {
            logger.warn("pluginStreamingCompleteTrickle() called though janus session id is empty");
            return;
        }

        if (streamingHandleId == null) {
            logger.warn("pluginStreamingCompleteTrickle() called though streaming plugin handle is empty");
            return;
        }

        String transactionId = newTransactionId();
        JanusTrickleProtocolMessage protocolMessage =
                new JanusTrickleProtocolMessage(transactionId, sessionId, null, streamingHandleId);
        logger.debug("pluginStreamingCompleteTrickle() sending JanusTrickleProtocolMessage: '" + JSONProtocolMessage.buildGson().toJson(protocolMessage) + "'");
        sendMessage(protocolMessage);
    }

    /**
     * Each flag clears one handle, so (true, false) drops only the videoroom handle and (false,
     * false) changes nothing.
     */
    public void invalidatePluginHandles(boolean videoRoom, boolean streaming) {
        logger.debug("invalidatePluginHandles(videoroomHandle: " + videoRoom + ", streamingHandle: " + streaming + ") here");
        if (videoRoom) {
            this.videoRoomHandleId = null;
        }
        if (streaming) {
            this.streamingHandleId = null;
        }
    }

    /**
     * A random UUID string gives every request its own transaction id, so replies to concurrent
     * requests are not confused.
     */
    public static String newTransactionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * True for CONNECTING, CONNECTED, TRANS_ERROR, RECONNECTING and READY, meaning everything
     * except the two disconnect states.
     */
    public boolean isActive() {
        return getState() != ProtocolState.DISCONNECTED && getState() != ProtocolState.DISCONNECTING;
    }

    /**
     * Convenience overload with updateState true: the handle is cleared first and then stored from
     * the reply.
     */
    public void attachVideoRoom(IMessageListener onSuccessMessageListener, IMessageListener onErrorMessageListener) {
        this.attachVideoRoom(true, onSuccessMessageListener, onErrorMessageListener);
    }

    /**
     * With updateState false the stored handle is neither cleared nor replaced, and the caller
     * must read the new id from the success message itself.
     */
    public void attachVideoRoom(boolean updateState, IMessageListener onSuccessMessageListener, IMessageListener onErrorMessageListener) {
        if (getState() != ProtocolState.READY) {
            logger.warn("attachPluginVideoRoom() called in an invalid state: " + getState());
            return;
        }

        if (sessionId == null) {
            logger.warn("attachPluginVideoRoom() called though janus session id is empty");
            return;
        }

        if (updateState) {
            logger.debug("attachPluginVideoRoom() useState is true, calling invalidatePluginHandles()");
            invalidatePluginHandles(true, false);
        }

        String transactionId = newTransactionId();
        JanusAttachPluginRequestProtocolMessage protocolMessage =
                new JanusAttachPluginRequestProtocolMessage(transactionId, "janus.plugin.videoroom");
        logger.debug("attachPluginVideoRoom() sending JanusAttachPluginRequestProtocolMessage: '" + JSONProtocolMessage.buildGson().toJson(protocolMessage) + "'");

        // The response templates carry the session id as well as the transaction id.
        JanusSuccessMessage successMessage = new JanusSuccessMessage(transactionId, sessionId);
        JanusErrorMessage errorMessage = new JanusErrorMessage(transactionId, sessionId);

        addOneShotListener(successMessage, message -> {
            JanusSuccessMessage m = (JanusSuccessMessage) message;
            logger.verbose("InternalOneShotMessageListener(attach videoroom)>>execute(JanusSuccessResponseProtocolMessage): " + m.toString());
            removeOneShotListener(errorMessage);
            if (updateState) {
                this.videoRoomHandleId = m.getData().getId();
            }
            if (onSuccessMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(attach videoroom)>>execute(JanusSuccessResponseProtocolMessage) calling onSuccessMessageListener");
                onSuccessMessageListener.onMessage(m);
            }
        });

        addOneShotListener(errorMessage, message -> {
            JanusErrorMessage m = (JanusErrorMessage) message;
            logger.verbose("InternalOneShotMessageListener(attach videoroom)>>execute(JanusErrorResponseProtocolMessage): " + m.toString());
            removeOneShotListener(successMessage);
            if (onErrorMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(attach videoroom)>>execute(JanusErrorResponseProtocolMessage) calling onErrorMessageListener");
                onErrorMessageListener.onMessage(m);
            }
        });

        sendMessage(protocolMessage);
    }

    /**
     * Convenience overload with updateState true, so the stored streaming handle is replaced by
     * the new one.
     */
    public void attachStreaming(IMessageListener onSuccessMessageListener, IMessageListener onErrorMessageListener) {
        this.attachStreaming(true, onSuccessMessageListener, onErrorMessageListener);
    }

    /**
     * Same flow as attachVideoRoom, but it targets the streaming plugin and touches only the
     * streaming handle.
     */
    public void attachStreaming(boolean updateState, IMessageListener onSuccessMessageListener, IMessageListener onErrorMessageListener) {
        if (getState() != ProtocolState.READY) {
            logger.warn("attachPluginStreaming() called in an invalid state: " + getState());
            return;
        }

        if (sessionId == null) {
            logger.warn("attachPluginStreaming() called though janus session id is empty");
            return;
        }

        if (updateState) {
            logger.debug("attachPluginStreaming() useState is true, calling invalidatePluginHandles()");
            invalidatePluginHandles(false, true);
        }

        String transactionId = newTransactionId();
        JanusAttachPluginRequestProtocolMessage protocolMessage =
                new JanusAttachPluginRequestProtocolMessage(transactionId, "janus.plugin.streaming");
        logger.debug("attachPluginStreaming() sending JanusAttachPluginRequestProtocolMessage: '" + JSONProtocolMessage.buildGson().toJson(protocolMessage) + "'");

        JanusSuccessMessage successMessage = new JanusSuccessMessage(transactionId, sessionId);
        JanusErrorMessage errorMessage = new JanusErrorMessage(transactionId, sessionId);

        addOneShotListener(successMessage, message -> {
            JanusSuccessMessage m = (JanusSuccessMessage) message;
            logger.verbose("InternalOneShotMessageListener(attach streaming)>>execute(JanusSuccessResponseProtocolMessage): " + m.toString());
            removeOneShotListener(errorMessage);
            if (updateState) {
                this.streamingHandleId = m.getData().getId();
            }
            if (onSuccessMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(attach streaming)>>execute(JanusSuccessResponseProtocolMessage) calling onSuccessMessageListener");
                onSuccessMessageListener.onMessage(m);
            }
        });

        addOneShotListener(errorMessage, message -> {
            JanusErrorMessage m = (JanusErrorMessage) message;
            logger.verbose("InternalOneShotMessageListener(attach streaming)>>execute(JanusErrorResponseProtocolMessage): " + m.toString());
            removeOneShotListener(successMessage);
            if (onErrorMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(attach streaming)>>execute(JanusErrorResponseProtocolMessage) calling onErrorMessageListener");
                onErrorMessageListener.onMessage(m);
            }
        });

        sendMessage(protocolMessage);
    }

    /**
     * Needs a videoroom handle. The reply is expected as an event message rather than a success
     * message, so the templates use the event type.
     */
    public void publishToVideoRoom(SessionDescription sessionDescription, IMessageListener onSuccessMessageListener, IMessageListener onErrorMessageListener) {
        if (getState() != ProtocolState.READY) {
            logger.warn("pluginVideoRoomJoinAsPublisher() called in an invalid state: " + getState());
            return;
        }

        if (sessionId == null) {
            logger.warn("pluginVideoRoomJoinAsPublisher() called though janus session id is empty");
            return;
        }

        if (videoRoomHandleId == null) {
            logger.warn("pluginVideoRoomJoinAsPublisher() called though videoroom plugin handle is empty");
            return;
        }

        String transactionId = newTransactionId();
        JanusMessageRequestProtocolMessage protocolMessage =
                new JanusMessageRequestProtocolMessage(transactionId, sessionId, videoRoomHandleId);
        protocolMessage.publish(sessionDescription);
        logger.debug("publishToVideoRoom() sending JanusMessageRequestProtocolMessage: '" + JSONProtocolMessage.buildGson().toJson(protocolMessage) + "'");

        JanusEventMessage successMessage = new JanusEventMessage(transactionId, sessionId);
        JanusErrorMessage errorMessage = new JanusErrorMessage(transactionId, sessionId);

        addOneShotListener(successMessage, message -> {
            JanusEventMessage m = (JanusEventMessage) message;
            logger.verbose("InternalOneShotMessageListener(publishToVideoRoom)>>execute(JanusEventResponseProtocolMessage): " + m.toString());
            removeOneShotListener(errorMessage);
            if (onSuccessMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(publishToVideoRoom)>>execute(JanusEventResponseProtocolMessage) calling onSuccessMessageListener");
                onSuccessMessageListener.onMessage(m);
            }
        });

        addOneShotListener(errorMessage, message -> {
            JanusErrorMessage m = (JanusErrorMessage) message;
            logger.verbose("InternalOneShotMessageListener(publishToVideoRoom)>>execute(JanusErrorResponseProtocolMessage): " + m.toString());
            removeOneShotListener(successMessage);
            if (onErrorMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(publishToVideoRoom)>>execute(JanusErrorResponseProtocolMessage) calling onErrorMessageListener");
                onErrorMessageListener.onMessage(m);
            }
        });

        sendMessage(protocolMessage);
    }

    /**
     * Accepted in TRANS_ERROR as well as READY. Unlike the other videoroom calls, it has no handle
     * check and sends the current videoroom handle value as it is.
     */
    public void unpublishFromVideoRoom(IMessageListener onSuccessMessageListener, IMessageListener onErrorMessageListener) {
        if ((getState() != ProtocolState.READY) && (getState() != ProtocolState.TRANS_ERROR)) {
            logger.warn("unpublishToVideoRoom() called in an invalid state: " + getState());
            return;
        }

        if (sessionId == null) {
            logger.warn("unpublishToVideoRoom() called though janus session id is empty");
            return;
        }

        String transactionId = newTransactionId();
        JanusMessageRequestProtocolMessage protocolMessage =
                new JanusMessageRequestProtocolMessage(transactionId, sessionId, videoRoomHandleId);
        protocolMessage.unpublish();
        logger.debug("unpublishToVideoRoom() sending JanusMessageRequestProtocolMessage: '" + JSONProtocolMessage.buildGson().toJson(protocolMessage) + "'");

        JanusEventMessage successMessage = new JanusEventMessage(transactionId, sessionId);
        JanusErrorMessage errorMessage = new JanusErrorMessage(transactionId, sessionId);

        addOneShotListener(successMessage, message -> {
            JanusEventMessage m = (JanusEventMessage) message;
            logger.verbose("InternalOneShotMessageListener(unpublish)>>execute(JanusEventResponseProtocolMessage): " + m.toString());
            removeOneShotListener(errorMessage);
            logger.debug("unpublishToVideoRoom() InternalOneShotMessageListener(unpublish)>>execute(JanusEventResponseProtocolMessage): calling invalidatePluginHandles()");
            this.invalidatePluginHandles(false, false);
            if (onSuccessMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(unpublish)>>execute(JanusEventResponseProtocolMessage) calling onSuccessMessageListener");
                onSuccessMessageListener.onMessage(m);
            }
        });

        addOneShotListener(errorMessage, message -> {
            JanusErrorMessage m = (JanusErrorMessage) message;
            logger.verbose("InternalOneShotMessageListener(unpublish)>>execute(JanusErrorResponseProtocolMessage): " + m.toString());
            removeOneShotListener(successMessage);
            if (onErrorMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(unpublish)>>execute(JanusErrorResponseProtocolMessage) calling onErrorMessageListener");
                onErrorMessageListener.onMessage(m);
            }
        });

        sendMessage(protocolMessage);
    }

    /**
     * Requires READY, a session and a videoroom handle, so attachVideoRoom must have succeeded
     * first. The reply arrives as an event.
     */
    public void joinVideoRoomAsPublisher(long roomId, String publisherDisplayName, IMessageListener onSuccessMessageListener, IMessageListener onErrorMessageListener) {
        if (getState() != ProtocolState.READY) {
            logger.warn("pluginVideoRoomJoinAsPublisher() called in an invalid state: " + getState());
            return;
        }

        if (sessionId == null) {
            logger.warn("pluginVideoRoomJoinAsPublisher() called though janus session id is empty");
            return;
        }

        if (videoRoomHandleId == null) {
            logger.warn("pluginVideoRoomJoinAsPublisher() called though videoroom plugin handle is empty");
            return;
        }

        String transactionId = newTransactionId();
        JanusMessageRequestProtocolMessage protocolMessage =
                new JanusMessageRequestProtocolMessage(transactionId, sessionId, videoRoomHandleId);
        protocolMessage.joinAsPublisher(roomId, publisherDisplayName);
        logger.debug("pluginVideoRoomJoinAsPublisher(" + roomId + ") sending JanusMessageRequestProtocolMessage: '"
                + JSONProtocolMessage.buildGson().toJson(protocolMessage) + "'");

        JanusEventMessage successMessage = new JanusEventMessage(transactionId, sessionId);
        JanusErrorMessage errorMessage = new JanusErrorMessage(transactionId, sessionId);

        addOneShotListener(successMessage, message -> {
            JanusEventMessage m = (JanusEventMessage) message;
            logger.verbose("InternalOneShotMessageListener(pluginVideoRoomJoinAsPublisher)>>execute(JanusEventResponseProtocolMessage): " + m.toString());
            removeOneShotListener(errorMessage);
            if (onSuccessMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(pluginVideoRoomJoinAsPublisher)>>execute(JanusEventResponseProtocolMessage) calling onSuccessMessageListener");
                onSuccessMessageListener.onMessage(m);
            }
        });

        addOneShotListener(errorMessage, message -> {
            JanusErrorMessage m = (JanusErrorMessage) message;
            logger.verbose("InternalOneShotMessageListener(pluginVideoRoomJoinAsPublisher)>>execute(JanusErrorResponseProtocolMessage): " + m.toString());
            removeOneShotListener(successMessage);
            if (onErrorMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(pluginVideoRoomJoinAsPublisher)>>execute(JanusErrorResponseProtocolMessage) calling onErrorMessageListener");
                onErrorMessageListener.onMessage(m);
            }
        });

        sendMessage(protocolMessage);
    }

    /**
     * Reads mountpoint.id and pin.value directly, so a null mountpoint or pin throws before
     * anything is sent.
     */
    public void watchStream(StreamingMountpoint mountpoint, StreamingPin pin, IMessageListener onSuccessMessageListener, IMessageListener onErrorMessageListener) {
        if (getState() != ProtocolState.READY) {
            logger.warn("pluginStreamingWatch(mountpoint:pin:) called in an invalid state: " + getState());
            return;
        }

        if (sessionId == null) {
            logger.warn("pluginStreamingWatch(mountpoint:pin:) called though janus session id is empty");
            return;
        }

        if (streamingHandleId == null) {
            logger.warn("pluginStreamingWatch(mountpoint:pin:) called though streaming plugin handle is empty");
            return;
        }

        String transactionId = newTransactionId();
        JanusMessageRequestProtocolMessage protocolMessage =
                new JanusMessageRequestProtocolMessage(transactionId, sessionId, streamingHandleId);
        protocolMessage.watch(mountpoint.id, pin.value);
        logger.debug("pluginStreamingWatch() sending JanusMessageRequestProtocolMessage: '"
                + JSONProtocolMessage.buildGson().toJson(protocolMessage) + "'");

        JanusEventMessage successMessage = new JanusEventMessage(transactionId, sessionId);
        JanusErrorMessage errorMessage = new JanusErrorMessage(transactionId, sessionId);

        addOneShotListener(successMessage, message -> {
            JanusEventMessage m = (JanusEventMessage) message;
            logger.verbose("InternalOneShotMessageListener(streaming watch)>>execute(JanusEventResponseProtocolMessage): " + m.toString());
            removeOneShotListener(errorMessage);
            if (onSuccessMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(streaming watch)>>execute(JanusEventResponseProtocolMessage) calling onSuccessMessageListener");
                onSuccessMessageListener.onMessage(m);
            }
        });

        addOneShotListener(errorMessage, message -> {
            JanusErrorMessage m = (JanusErrorMessage) message;
            logger.verbose("InternalOneShotMessageListener(streaming watch)>>execute(JanusErrorResponseProtocolMessage): " + m.toString());
            removeOneShotListener(successMessage);
            if (onErrorMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(streaming watch)>>execute(JanusErrorResponseProtocolMessage) calling onErrorMessageListener");
                onErrorMessageListener.onMessage(m);
            }
        });

        sendMessage(protocolMessage);
    }

    /**
     * Sends the given session description on the streaming handle, typically after watchStream has
     * produced a remote offer. The reply arrives as an event.
     */
    public void startStreaming(SessionDescription sessionDescription, IMessageListener onSuccessMessageListener, IMessageListener onErrorMessageListener) {
        if (getState() != ProtocolState.READY) {
            logger.warn("pluginStreamingStart() called in an invalid state: " + getState());
            return;
        }

        if (sessionId == null) {
            logger.warn("pluginStreamingStart() called though janus session id is empty");
            return;
        }

        if (streamingHandleId == null) {
            logger.warn("pluginStreamingStart() called though streaming plugin handle is empty");
            return;
        }

        String transactionId = newTransactionId();
        JanusMessageRequestProtocolMessage protocolMessage =
                new JanusMessageRequestProtocolMessage(transactionId, sessionId, streamingHandleId);
        protocolMessage.start(sessionDescription);
        logger.debug("pluginStreamingStart() sending JanusMessageRequestProtocolMessage: '" + JSONProtocolMessage.buildGson().toJson(protocolMessage) + "'");

        JanusEventMessage successMessage = new JanusEventMessage(transactionId, sessionId);
        JanusErrorMessage errorMessage = new JanusErrorMessage(transactionId, sessionId);

        addOneShotListener(successMessage, message -> {
            JanusEventMessage m = (JanusEventMessage) message;
            logger.verbose("InternalOneShotMessageListener(streaming start)>>execute(JanusEventResponseProtocolMessage): " + m.toString());
            removeOneShotListener(errorMessage);
            if (onSuccessMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(streaming start)>>execute(JanusEventResponseProtocolMessage) calling onSuccessMessageListener");
                onSuccessMessageListener.onMessage(m);
            }
        });

        addOneShotListener(errorMessage, message -> {
            JanusErrorMessage m = (JanusErrorMessage) message;
            logger.verbose("InternalOneShotMessageListener(streaming start)>>execute(JanusErrorResponseProtocolMessage): " + m.toString());
            removeOneShotListener(successMessage);
            if (onErrorMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(streaming start)>>execute(JanusErrorResponseProtocolMessage) calling onErrorMessageListener");
                onErrorMessageListener.onMessage(m);
            }
        });

        sendMessage(protocolMessage);
    }

    /**
     * Sends one ICE candidate on the streaming handle without waiting for any reply. Candidates
     * arriving before READY or before the handle exists are logged and discarded.
     */
    public void trickleStreamingCandidate(IceCandidate candidate) {
        if (getState() != ProtocolState.READY) {
            logger.warn("pluginStreamingTrickle() called in an invalid state: " + getState());
            return;
        }

        if (sessionId == null) {
            logger.warn("pluginStreamingTrickle() called though janus session id is empty");
            return;
        }

        if (streamingHandleId == null) {
            logger.warn("pluginStreamingTrickle() called though streaming plugin handle is empty");
            return;
        }

        String transactionId = newTransactionId();
        JanusTrickleProtocolMessage protocolMessage =
                new JanusTrickleProtocolMessage(transactionId, sessionId, candidate, streamingHandleId);
        logger.debug("pluginStreamingTrickle() sending JanusTrickleProtocolMessage: '" + JSONProtocolMessage.buildGson().toJson(protocolMessage) + "'");
        sendMessage(protocolMessage);
    }

    /**
     * On success only the streaming handle is cleared and the videoroom handle is kept, so
     * watching again requires a new attachStreaming.
     */
    public void stopStreaming(IMessageListener onSuccessMessageListener, IMessageListener onErrorMessageListener) {
        if (getState() != ProtocolState.READY) {
            logger.warn("pluginStreamingStop() called in an invalid state: " + getState());
            return;
        }

        if (sessionId == null) {
            logger.warn("pluginStreamingStop() called though janus session id is empty");
            return;
        }

        if (streamingHandleId == null) {
            logger.warn("pluginStreamingStop() called though streaming plugin handle is empty");
            return;
        }

        String transactionId = newTransactionId();
        JanusMessageRequestProtocolMessage protocolMessage =
                new JanusMessageRequestProtocolMessage(transactionId, sessionId, streamingHandleId);
        protocolMessage.stop();
        logger.debug("pluginStreamingStop() sending JanusMessageRequestProtocolMessage: '" + JSONProtocolMessage.buildGson().toJson(protocolMessage) + "'");

        JanusEventMessage successMessage = new JanusEventMessage(transactionId, sessionId);
        JanusErrorMessage errorMessage = new JanusErrorMessage(transactionId, sessionId);

        addOneShotListener(successMessage, message -> {
            JanusEventMessage m = (JanusEventMessage) message;
            logger.verbose("InternalOneShotMessageListener(streaming stop)>>execute(JanusEventResponseProtocolMessage): " + m.toString());
            removeOneShotListener(errorMessage);
            logger.debug("pluginStreamingStop() InternalOneShotMessageListener(leave)>>execute(JanusEventResponseProtocolMessage): calling invalidatePluginHandles()");
            invalidatePluginHandles(false, true);
            if (onSuccessMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(streaming stop)>>execute(JanusEventResponseProtocolMessage) calling onSuccessMessageListener");
                onSuccessMessageListener.onMessage(m);
            }
        });

        addOneShotListener(errorMessage, message -> {
            JanusErrorMessage m = (JanusErrorMessage) message;
            logger.verbose("InternalOneShotMessageListener(streaming stop)>>execute(JanusErrorResponseProtocolMessage): " + m.toString());
            removeOneShotListener(successMessage);
            if (onErrorMessageListener != null) {
                logger.debug("InternalOneShotMessageListener(streaming stop)>>execute(JanusErrorResponseProtocolMessage) calling onErrorMessageListener");
                onErrorMessageListener.onMessage(m);
            }
        });

        sendMessage(protocolMessage);
    }
    
    // Sends a keep-alive request every interval while the handler is set
    private void scheduleKeepAlive(int intervalSeconds) {
        final int delayMillis = intervalSeconds * 1000;
        keepAliveTask = new Runnable() {
            @Override
            public final void run() {
                if (JanusProtocolConnection.this.handler != null) {
                    JanusProtocolConnection.this.handler.postDelayed(this, delayMillis);
                }
                String transactionId = JanusProtocolConnection.newTransactionId();
                // The session id is read at run time, so a session created later is picked up
                // without rescheduling.
                JanusKeepAliveRequestProtocolMessage protocolMessage =
                        new JanusKeepAliveRequestProtocolMessage(transactionId, JanusProtocolConnection.this.sessionId);
                sendMessage(protocolMessage);
            }
        };

        if (handler != null) {
            handler.postDelayed(keepAliveTask, delayMillis);
        }
    }

    /**
     * The connection states. This class never sets RECONNECTING itself, but isActive counts it as
     * active.
     */
    public enum ProtocolState implements IProtocolState
    {
        DISCONNECTING, DISCONNECTED, CONNECTING, CONNECTED, TRANS_ERROR, RECONNECTING, READY
    }
}
