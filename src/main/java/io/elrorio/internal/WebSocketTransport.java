/*
 * Wraps one OkHttp WebSocket at a time and forwards its callbacks to five optional listener
 * fields. The constructor builds a single OkHttpClient from the settings: ping interval, allowed
 * connection specs and an optional custom trust manager. connect() requests a socket and stores it
 * in webSocket. Each Listener callback compares its socket with that field, so callbacks from a
 * replaced or dropped socket are ignored. onClosed and onFailure clear the field through
 * dropIfCurrent, which turns isConnected false and lets a later connect() start fresh.
 */
package io.elrorio.internal;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One WebSocket connection on OkHttp. The socket being opened or open is held in webSocket, under
 * lock; whoever drops it (sets webSocket to null under lock) also drops its callbacks, so listeners
 * fire only for the current socket. Listeners run on OkHttp's thread, outside the lock.
 */
public class WebSocketTransport {

    public interface TransportOpenedListener {
        void onTransportOpened();
    }

    public interface TransportMessageListener {
        void onTransportMessage(String message);
    }

    public interface TransportClosingListener {
        void onTransportClosing();
    }

    public interface TransportClosedListener {
        void onTransportClosed();
    }

    public interface TransportErrorListener {
        void onTransportError(Throwable t);
    }

    private static final ILogger logger = new DefaultLogger();

    /**
     * Guards webSocket.
     */
    public final Object lock = new Object();

    /**
     * Set by connect() as soon as the socket is requested, so a disconnect while it still opens can
     * close and drop it. Null after a failure, after the socket closed, or once dropped.
     */
    public WebSocket webSocket = null;

    /**
     * Each callback reads its listener field once into a local, so it calls the listener it
     * checked. A null field means that event is simply not reported.
     */
    public TransportOpenedListener openedListener = null;
    public TransportMessageListener messageListener = null;
    public TransportClosingListener closingListener = null;
    public TransportClosedListener closedListener = null;
    public TransportErrorListener errorListener = null;

    private final String url;

    private final TransportConnectionSettings settings;

    /**
     * Built once, so every socket opened by connect() shares the ping interval, connection specs
     * and TLS setup below.
     */
    private final OkHttpClient client;


    public WebSocketTransport(String url, TransportConnectionSettings settings, ConnectionSpec connectionSpec, X509TrustManager trustManager) {
        this.url = url;
        this.settings = settings;

        // OkHttp sends a ping at this interval and fails the socket through onFailure when the
        // pong does not arrive in time; 0 turns pings off.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .pingInterval(settings.pingIntervalSeconds, TimeUnit.SECONDS);

        List<ConnectionSpec> connectionSpecs = new ArrayList<>();
        if (connectionSpec != null) {
            connectionSpecs.add(connectionSpec);
        }
        if (!settings.useSsl) {
            connectionSpecs.add(ConnectionSpec.CLEARTEXT);
        }
        if (!connectionSpecs.isEmpty()) {
            builder.connectionSpecs(connectionSpecs);
        }

        // With a null trust manager the platform default TLS setup is used. With one, the context
        // gets no key managers (no client certificate) and the default random source. The same
        // manager is also passed to OkHttp for chain checks.
        if (trustManager != null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            } catch (GeneralSecurityException e) {
                // The checked failure becomes unchecked, so construction fails and no client
                // exists for a half-configured transport.
                throw new IllegalStateException("could not set up TLS with the given trust manager", e);
            }
        }

        client = builder.build();
    }

    /**
     * Opens a new socket. The lock is held until webSocket is set, so no callback of the new
     * socket can run before it counts as current.
     */
    public void connect() {
        // OkHttp maps ws/wss to http/https here; a malformed URL throws before the lock is taken,
        // which leaves webSocket unchanged.
        Request.Builder request = new Request.Builder().url(url);
        // Without a protocol no subprotocol is requested in the handshake.
        if (settings.protocol != null) {
            request.header("Sec-WebSocket-Protocol", settings.protocol);
        }
        // A socket already held in the field is replaced, and from then on its callbacks fail the
        // isCurrent check.
        synchronized (lock) {
            webSocket = client.newWebSocket(request.build(), new Listener());
        }
    }

    /**
     * True while a socket is opening or open.
     */
    public boolean isConnected() {
        // Taking the lock makes a drop done on OkHttp's callback thread visible to the caller.
        synchronized (lock) {
            return webSocket != null;
        }
    }

    /**
     * The check compares identity, because each newWebSocket call returns a distinct object. Once
     * the field is null, no real socket matches, so every later callback is ignored.
     */
    private boolean isCurrent(WebSocket socket) {
        synchronized (lock) {
            return webSocket == socket;
        }
    }

    /**
     * Drops the socket if it is the current one; true when it was.
     */
    private boolean dropIfCurrent(WebSocket socket) {
        // The check and the clear happen in one locked block, so only one path can win the drop:
        // onClosed, onFailure or a drop by outside code. Example: onFailure arriving after
        // onClosed already dropped the socket gets false and reports nothing.
        synchronized (lock) {
            if (webSocket != socket) {
                return false;
            }
            webSocket = null;
            return true;
        }
    }

    /**
     * A new instance is created per connect() and receives only that socket's callbacks; the
     * socket argument is still checked because the field may have moved on.
     */
    private final class Listener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            TransportOpenedListener listener = openedListener;
            if (isCurrent(socket) && listener != null) {
                listener.onTransportOpened();
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            TransportMessageListener listener = messageListener;
            if (isCurrent(socket) && listener != null) {
                listener.onTransportMessage(text);
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // A stale socket returns here, so neither the listener nor the close reply below runs
            // for it. A current socket is not dropped here, and isConnected stays true until
            // onClosed.
            if (!isCurrent(socket)) {
                return;
            }
            logger.debug("WebSocketTransport: server closes (" + code + " " + reason + ")");
            TransportClosingListener listener = closingListener;
            if (listener != null) {
                listener.onTransportClosing();
            }
            // Replying only now keeps onClosed, which may follow the reply at once, after closing.
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            // The closed listener fires only when this callback did the drop. If the field was
            // already cleared or replaced, the close stays silent.
            TransportClosedListener listener = closedListener;
            if (dropIfCurrent(socket) && listener != null) {
                listener.onTransportClosed();
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            // A failure of a stale socket is neither logged nor reported.
            if (!dropIfCurrent(socket)) {
                return;
            }
            logger.error("WebSocketTransport: failure: " + t);
            TransportErrorListener listener = errorListener;
            if (listener != null) {
                listener.onTransportError(t);
            }
        }
    }
}
