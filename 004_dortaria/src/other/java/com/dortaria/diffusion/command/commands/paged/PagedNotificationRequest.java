package com.dortaria.diffusion.command.commands.paged;

import com.dortaria.diffusion.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A (de)register request for a paged topic notification
 */
@Immutable
public final class PagedNotificationRequest {
    /** The type enum. */
    static public enum Type {
        /**
         * The serialiser maps these to explicit bytes, so reordering the constants does not change
         * the wire format.
         */
        REGISTER,
        DEREGISTER
    };

    /** Create a REGISTER notification request */
    public static PagedNotificationRequest createRegister(String topicPath) {
        // equals dereferences the topic path, so it should not be null.
        return new PagedNotificationRequest(Type.REGISTER, topicPath);
    }

    /** Create a DEREGISTER notification request */
    public static PagedNotificationRequest createDeregister(String topicPath) {
        return new PagedNotificationRequest(Type.DEREGISTER, topicPath);
    }

    /** The type. */
    private final Type theType;

    /** The topic. */
    private final String theTopicPath;

    /** private constructor */
    private PagedNotificationRequest(Type type, String topicPath) {
        theType = type;
        theTopicPath = topicPath;
    }

    /** Get the type */
    public Type getType() {
        return theType;
    }

    /** Get the path of the topic. */
    public String getTopic() {
        return theTopicPath;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theType, theTopicPath);
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o ==  this) {
            return true;
        }

        // Only an exact class match is equal.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }

        PagedNotificationRequest other = (PagedNotificationRequest)o;

        // Type compares by identity, since enum constants are singletons.
        return theType ==  other.theType && theTopicPath.equals(other.theTopicPath);
    }

    @Override
    public String toString() {
        // This gives, for example, "PagedNotificationRequest : REGISTER : a/b".
        return String.format("%s : %s : %s", this.getClass().getSimpleName(), theType, theTopicPath);
    }

}
