package com.dortaria.diffusion.command.commands.paged;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to register or deregister for paged notifications on a topic.
 */
@Immutable
public final class PagedNotificationRequest {

    /**
     * The type of this request.
     */
    public static enum Type {

        /** register topic for notifications */
        REGISTER,

        /** de-register topic for notifications */
        DEREGISTER;
    }

    /** The type specifies whether this is a register or de-register operation. */
    private final Type theType;

    /** The topic on which the notification is sought. */
    private final String theTopicPath;

    /**
     * Create a registration notification request.
     *
     * @param topicPath topic for which the caller wants notifications.
     *
     * @return a new PagedNotificationRequest of type REGISTER for the
     *         specified topic.
     */
    public static PagedNotificationRequest createRegister(String topicPath) {
        // The topic path is not checked. equals dereferences it, so it must be non-null for equals
        // to return rather than throw.
        return new PagedNotificationRequest(Type.REGISTER, topicPath);
    }

    /**
     * Create a de-registration notification request.
     *
     * @param topicPath topic for which the caller no longer wishes to receive
     *            notifications.
     *
     * @return a new PagedNotificationRequest of type DEREGISTER for the
     *         specified topic.
     */
    public static PagedNotificationRequest createDeregister(String topicPath) {
        return new PagedNotificationRequest(Type.DEREGISTER, topicPath);
    }

    /**
     * Constructor.
     *
     * @param type either registration or deregistration.
     * @param topicPath The paged topic being registered or deregistered.
     */
    private PagedNotificationRequest(Type type, String topicPath) {
        theType = type;
        theTopicPath = topicPath;
    }

    /**
     * Get the type of the registration request.
     *
     * @return the type of the request.
     */
    public Type getType() {
        return theType;
    }

    /**
     * Get the path of the paged topic for which registration/de-registration is
     * being requested.
     *
     * @return the topic path.
     */
    public String getTopic() {
        return theTopicPath;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(theType, theTopicPath);
    }

    @Override
    public boolean equals(Object o) {
        // The type is compared first. The topic path is then compared with the receiver's path
        // dereferenced, so only the other request's path may be null.
        return (o == this) || ((o != null)
            && getClass() == o.getClass()
            && theType == ((PagedNotificationRequest) o).theType
            && theTopicPath.equals(((PagedNotificationRequest) o).theTopicPath)
        );
    }

    @Override
    public String toString() {
        // For example, a registration for "a/b" prints "PagedNotificationRequest : REGISTER :
        // a/b".
        return String.format(
            "%s : %s : %s",
            getClass().getSimpleName(),
            theType,
            theTopicPath);
    }
}
