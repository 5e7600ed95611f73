/*
 * Gives protocol messages a switchable way of matching. Each instance holds a flag and the
 * comparator derived from it, and matches delegates to that comparator, so a template can match
 * incoming messages by identifying or by basic equality. equals is built on matches in both
 * directions, and hashCode is left to subclasses.
 */
package io.elrorio.internal;

/**
 * Base of all protocol messages. An identifying template matches an incoming message by
 * identifyingEquals, a non-identifying one by basicEquals; getComparator() holds the comparison
 * that the flag selects.
 *
 * Messages that Gson builds without calling a constructor start with the flag false and no
 * comparator; getComparator() then picks one on first use.
 */
public abstract class AbstractProtocolMessage implements ProtocolMessage {

    /**
     * A comparison of a template with an incoming message.
     */
    public interface MessageComparator {
        boolean compare(ProtocolMessage template, ProtocolMessage other);
    }

    /**
     * The two comparators are shared stateless lambdas, so choosing one allocates nothing, and all
     * instances with the same flag share one.
     */
    private static final MessageComparator BASIC = (template, other) -> template.basicEquals(other);

    private static final MessageComparator IDENTIFYING = (template, other) -> template.identifyingEquals(other);

    private boolean isIdentifying;

    private MessageComparator comparator;


    public AbstractProtocolMessage(boolean isIdentifying) {
        this.isIdentifying = isIdentifying;
        refresh();
    }

    public boolean isIdentifying() {
        return isIdentifying;
    }

    /**
     * Calling refresh keeps the comparator in step with the flag; without it, a changed flag would
     * keep the old comparison.
     */
    public void setIdentifying(boolean isIdentifying) {
        this.isIdentifying = isIdentifying;
        refresh();
    }

    /**
     * Picks the comparison again from the identifying flag.
     */
    public void refresh() {
        comparator = isIdentifying ? IDENTIFYING : BASIC;
    }

    public MessageComparator getComparator() {
        if (comparator == null) {
            refresh();
        }
        return comparator;
    }

    @Override
    public boolean matches(ProtocolMessage other) {
        return getComparator().compare(this, other);
    }

    /**
     * Equal when each message matches the other, so the relation is symmetric. Two
     * non-identifying messages are equal when their basicEquals holds, which is what the
     * message factory's map lookup needs.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProtocolMessage)) {
            return false;
        }
        ProtocolMessage otherMessage = (ProtocolMessage) other;
        // Both directions are checked because each side applies its own comparator. If an
        // identifying A matches B but B's basicEquals rejects A, the two are unequal, whichever
        // one equals is called on.
        return matches(otherMessage) && otherMessage.matches(this);
    }

    /**
     * Subclasses hash only what basicEquals compares, to stay consistent with equals.
     */
    @Override
    public abstract int hashCode();
}
