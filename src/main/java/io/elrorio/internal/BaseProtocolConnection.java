/*
 * Raw transport text enters through handleIncomingMessage, which parses it with the subclass's
 * factory and passes it to receiveProtocolMessage. That method fires and forgets each matching
 * one-shot listener. Subclasses supply readiness, the log prefix, the factory and sending, and may
 * replace the volatile state as the protocol moves on.
 */
package io.elrorio.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a message based protocol connection: a state, and one-shot listeners that each wait for
 * the first incoming message their template matches.
 *
 * Listeners are added from the caller's thread while messages arrive on the transport's thread, so
 * the listener list is guarded by a lock. Listeners run outside that lock and may add or remove
 * listeners themselves.
 */
public abstract class BaseProtocolConnection {

    private static final ILogger logger = new DefaultLogger();

    /**
     * The field is volatile, so a state set on one thread is seen on the transport's thread
     * without taking the listeners lock.
     */
    private volatile IProtocolState state;

    private final Object listenersLock = new Object();

    private final List<OneShotListener> oneShotListeners = new ArrayList<>();


    public BaseProtocolConnection(IProtocolState initial) {
        this.state = initial;
    }

    public IProtocolState getState() {
        return state;
    }

    public void setState(IProtocolState state) {
        this.state = state;
    }

    public abstract boolean isReady();

    public abstract String getLogPrefix();

    public abstract IProtocolMessageFactory getMessageFactory();

    public abstract void sendProtocolMessage(ProtocolMessage message);

    /**
     * Parses a raw incoming message and passes it on. Text the factory cannot parse is logged and
     * ignored.
     */
    public void handleIncomingMessage(String rawMessage) {
        ProtocolMessage message;
        try {
            // A parse that throws and one that returns null are both logged and dropped, so a bad
            // message never reaches the listeners.
            message = getMessageFactory().parse(rawMessage);
        } catch (RuntimeException e) {
            logger.warn(getLogPrefix() + "could not parse incoming message: " + e);
            return;
        }
        if (message == null) {
            logger.warn(getLogPrefix() + "ignoring unparsable incoming message: '" + rawMessage + "'");
            return;
        }
        receiveProtocolMessage(message);
    }

    /**
     * Hands the message to every one-shot listener whose template matches it and forgets those
     * listeners. Only listeners present when the message arrives are considered, and one that an
     * earlier listener removed in the meantime is skipped.
     */
    public void receiveProtocolMessage(ProtocolMessage message) {
        List<OneShotListener> candidates;
        synchronized (listenersLock) {
            // Iterating a copy avoids ConcurrentModificationException when a listener's callback
            // adds or removes listeners during the loop.
            candidates = new ArrayList<>(oneShotListeners);
        }
        for (OneShotListener candidate : candidates) {
            boolean matched;
            synchronized (listenersLock) {
                // Checking membership and removing in one locked step lets a listener fire at most
                // once, even when two threads deliver matching messages at the same time.
                matched = oneShotListeners.contains(candidate) && candidate.template.matches(message);
                if (matched) {
                    oneShotListeners.remove(candidate);
                }
            }
            if (matched) {
                // The callback runs without holding listenersLock, so it may block or register
                // listeners without deadlock; a listener it adds only sees later messages.
                candidate.listener.onMessage(message);
            }
        }
    }

    public void addOneShotListener(ProtocolMessage template, IMessageListener listener) {
        synchronized (listenersLock) {
            // Duplicates are kept, so the same template added twice gives two listeners, and one
            // matching message fires both.
            oneShotListeners.add(new OneShotListener(template, listener));
        }
    }

    /**
     * Removes the listeners registered with this very template instance.
     */
    public void removeOneShotListener(ProtocolMessage template) {
        synchronized (listenersLock) {
            // Walking backwards keeps the indexes of unvisited entries valid while entries are
            // removed.
            for (int i = oneShotListeners.size() - 1; i >= 0; i--) {
                if (oneShotListeners.get(i).template == template) {
                    oneShotListeners.remove(i);
                }
            }
        }
    }

    public void clearListeners() {
        synchronized (listenersLock) {
            oneShotListeners.clear();
        }
    }

    /**
     * Compared by identity (equals is not overridden), so list lookups never call the templates'
     * equals.
     */
    private static final class OneShotListener {
        final ProtocolMessage template;
        final IMessageListener listener;

        OneShotListener(ProtocolMessage template, IMessageListener listener) {
            this.template = template;
            this.listener = listener;
        }
    }
}
