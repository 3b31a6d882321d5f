package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Feature providing topic administration functions.
 * <P>
 * To retrieve an instance of this feature:
 * </P>
 * <PRE>
 * <CODE>
 * Session session = Diffusion.connect(...);
 * TopicControl topicControl = session.feature(TopicControl.class);
 * </CODE>
 * </PRE>
 * <P>
 * <b>Instances of this interface are safe for use by multiple concurrent
 * threads and will be non-blocking if there is capacity in the client output
 * buffer.</b>
 * </P>
 */
public interface TopicControl extends Feature {

    /**
     * Create a new topic.
     * <P>
     * To create a topic you must have at least one of the following subsets of
     * permissions relative to the topic path or topic selector prefix:
     * </P>
     * <UL>
     *   <LI>{@link GlobalPermission#ADD_TOPIC ADD_TOPIC} or
     *     {@link GlobalPermission#MODIFY_TOPIC MODIFY_TOPIC}</LI>
     *   <LI>{@link PathPermission#ADD_TOPIC ADD_TOPIC} and
     *     {@link PathPermission#UPDATE_TOPIC UPDATE_TOPIC}</LI>
     * </UL>
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>If the client does not have sufficient permissions to add the topic.</DD>
     *   <DT>{@link InvalidTopicPathException InvalidTopicPathException}</DT>
     *   <DD>If the topic path is invalid.</DD>
     *   <DT>{@link ExistingTopicException ExistingTopicException}</DT>
     *   <DD>If a topic already exists at the path.</DD>
     *   <DT>{@link TopicLicenseLimitException TopicLicenseLimitException}</DT>
     *   <DD>If the server does not allow any more topics to be added.</DD>
     *   <DT>{@link InvalidTopicSpecificationException InvalidTopicSpecificationException}</DT>
     *   <DD>If the topic specification is invalid.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param topicPath  the path of the topic
     * @param topicType  the type of the topic
     * @return a {@code CompletableFuture} that is completed with the result of
     *     the addition
     */
    CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicType topicType);

    /**
     * Create or update a topic.
     * <P>
     * To create a topic with specific properties, you must have at least one of
     * the following subsets of permissions relative to the topic path or topic
     * selector prefix:
     * </P>
     * <UL>
     *   <LI>{@link GlobalPermission#ADD_TOPIC ADD_TOPIC} or
     *     {@link GlobalPermission#MODIFY_TOPIC MODIFY_TOPIC}</LI>
     *   <LI>{@link PathPermission#ADD_TOPIC ADD_TOPIC} and
     *     {@link PathPermission#UPDATE_TOPIC UPDATE_TOPIC}</LI>
     * </UL>
     * <P>
     * To update a topic's properties you must have the following permission
     * relative to the topic path or topic selector prefix:
     * </P>
     * <UL>
     *   <LI>{@link GlobalPermission#UPDATE_TOPIC UPDATE_TOPIC} or
     *     {@link GlobalPermission#MODIFY_TOPIC MODIFY_TOPIC}</LI>
     * </UL>
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>If the client does not have sufficient permissions to add the topic.</DD>
     *   <DT>{@link InvalidTopicPathException InvalidTopicPathException}</DT>
     *   <DD>If the topic path is invalid.</DD>
     *   <DT>{@link IncompatibleTopicException IncompatibleTopicException}</DT>
     *   <DD>If the set of properties passed is incompatible with a previous
     *     version of the topic.</DD>
     *   <DT>{@link TopicLicenseLimitException TopicLicenseLimitException}</DT>
     *   <DD>If the server does not allow any more topics to be added.</DD>
     *   <DT>{@link InvalidTopicSpecificationException InvalidTopicSpecificationException}</DT>
     *   <DD>If the topic specification is invalid.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param topicPath the path of the topic
     * @param topicSpecification the properties for the topic as a {@link TopicSpecification}
     * @return a {@code CompletableFuture} that is completed with the result of
     *         the addition or property update
     */
    CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicSpecification topicSpecification);

    /**
     * Removes all topics matching the topic selector. Services that have
     * subscribed to the topic will be unsubscribed. Any subscription streams
     * created by client sessions will be notified.
     * <P>
     * To remove a topic you must have one of the following permissions
     * relative to the topic path or topic selector prefix:
     * </P>
     * <UL>
     *    <LI>{@link GlobalPermission#REMOVE_TOPIC REMOVE_TOPIC} or
     *      {@link GlobalPermission#MODIFY_TOPIC MODIFY_TOPIC}</LI>
     * </UL>
     * <P>
     * You must also have the following permission to remove topics of any
     * type:
     * </P>
     * <UL>
     *   <LI>{@link PathPermission#REMOVE_TOPIC REMOVE_TOPIC}</LI>
     * </UL>
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>If the client does not have sufficient permissions.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param topicSelector the topic selector
     * @return a {@code CompletableFuture} that is completed with the result of
     *     the removal
     */
    CompletableFuture<TopicRemovalResult> removeTopics(TopicSelector topicSelector);

    /**
     * Removes all topics matching the topic selector expression. Services that
     * have subscribed to the topic will be unsubscribed. Any subscription
     * streams created by client sessions will be notified.
     * <P>
     * To remove a topic you must have <b>all</b> of the following permissions
     * relative to the topic path or topic selector prefix:
     * </P>
     * <UL>
     *    <LI>{@link GlobalPermission#REMOVE_TOPIC REMOVE_TOPIC} or
     *      {@link GlobalPermission#MODIFY_TOPIC MODIFY_TOPIC}</LI>
     *   <LI>{@link PathPermission#REMOVE_TOPIC REMOVE_TOPIC}</LI>
     * </UL>
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>If the client does not have sufficient permissions.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param topicSelectorExpression the topic selector expression
     *
     * @return a {@code CompletableFuture} that is completed with the result of
     *     the removal
     * @throws IllegalArgumentException If the topic selector expression is invalid.
     * @throws NullPointerException If {@code topicSelectorExpression} is {@code null}
     */
    CompletableFuture<TopicRemovalResult> removeTopics(String topicSelectorExpression)
        throws IllegalArgumentException;

    /**
     * Add a {@link MissingTopicNotificationStream} for the specified topic
     * selector. This notification stream is notified when a client session
     * requests a notification stream on a topic that does not exist.
     *
     * @param topicSelectorExpression the topic selector
     * @param stream the {@link MissingTopicNotificationStream}
     * @return a {@code CompletableFuture} that is completed with the
     *     registration of the stream
     */
    CompletableFuture<Registration> addMissingTopicHandler(String topicSelectorExpression,
            MissingTopicNotificationStream stream);

    /**
     * Result type representing the result of an add topic operation.
     */
    enum AddTopicResult {

        /**
         * Indicates that the topic was created successfully.
         */
        CREATED,

        /**
         * Indicates that the topic already existed so was not added.
         */
        EXISTS

    }

    /**
     * Result type representing the result of a remove topic operation.
     */
    interface TopicRemovalResult {

        /**
         * Returns the number of topics removed.
         *
         * @return number of topics removed
         */
        int getRemovedCount();

    }

    /**
     * Topic exception for errors adding topics.
     */
    class AddTopicException extends SessionException {

        /**
         * Fixed serial version for the base add-topic exception. Changing it breaks
         * deserialization of instances written with the old value.
         */
        private static final long serialVersionUID = -7842778740912571614L;

        /**
         * Create a new {@link TopicControl.AddTopicException} with exception details.
         *
         * @param message the exception details
         */
        public AddTopicException(String message) {
            // Only a message is kept; no cause is chained. The more specific add-topic failures
            // below all extend this class, so one catch of AddTopicException covers every one of
            // them.
            super(message);
        }

    }

    /**
     * Topic exception for errors adding topics with an invalid topic
     * specification.
     */
    final class InvalidTopicSpecificationException extends AddTopicException {

        /**
         * serialVersionUID is not inherited, so each exception subclass declares its own value
         * independently of its parent.
         */
        private static final long serialVersionUID = -4737003936657468838L;

        /**
         * Create a new {@link TopicControl.InvalidTopicSpecificationException}
         * with exception details.
         *
         * @param message the exception details
         */
        public InvalidTopicSpecificationException(String message) {
            // Passed up to AddTopicException, so this failure can also be caught as
            // AddTopicException or SessionException.
            super(message);
        }

    }

    /**
     * Topic exception for errors adding topics with an existing topic path.
     */
    final class ExistingTopicException extends AddTopicException {

        /**
         * Own fixed serial version for this final subclass.
         */
        private static final long serialVersionUID = 177584683079519534L;

        /**
         * Create a new {@link TopicControl.ExistingTopicException} with
         * exception details.
         *
         * @param message the exception details
         */
        public ExistingTopicException(String message) {
            // Message only, like its siblings; the class is final, so there are no more specific
            // variants to catch.
            super(message);
        }

    }

    /**
     * Topic exception for errors adding topics with an invalid topic path.
     */
    final class InvalidTopicPathException extends AddTopicException {

        /**
         * Own fixed serial version for this final subclass.
         */
        private static final long serialVersionUID = -132560805100117118L;

        /**
         * Create a new {@link TopicControl.InvalidTopicPathException} with
         * exception details.
         *
         * @param message the exception details
         */
        public InvalidTopicPathException(String message) {
            // A rejected topic path is reported through this exception type rather than a separate
            // error code, so callers distinguish it by catching this class.
            super(message);
        }

    }

    /**
     * Topic exception for errors adding topics if the maximum number permitted
     * by the license associated with the server has been exceeded.
     */
    final class TopicLicenseLimitException extends AddTopicException {

        /**
         * Own fixed serial version for this final subclass.
         */
        private static final long serialVersionUID = 3459583462376598320L;

        /**
         * Create a new {@link TopicControl.TopicLicenseLimitException} with
         * exception details.
         *
         * @param message the exception details
         */
        public TopicLicenseLimitException(String message) {
            // Distinguishing this type lets callers treat reaching the topic limit separately from
            // other add failures.
            super(message);
        }

    }

    /**
     * Topic exception for errors adding topics with specification that is incompatible with
     * a previous version of the topic
     */
    abstract class IncompatibleTopicException extends AddTopicException {

        /**
         * The class is abstract, so it can never be thrown directly. Catching
         * IncompatibleTopicException covers IncompatibleExistingTopicException and any other
         * concrete subclass.
         */
        private static final long serialVersionUID = 8083381286283811102L;

        /**
         * Create a new {@link TopicControl.IncompatibleTopicException} with
         * exception details.
         *
         * @param message the exception details
         */
        public IncompatibleTopicException(String message) {
            // Public, but reachable only through a subclass's super call, because the class is
            // abstract.
            super(message);
        }

    }

    /**
     * Exception thrown when trying to add a topic that has identical topic properties
     * but is incompatible with a expected incoming types from services or will conflict
     * with other topics on the server.
     */
    final class IncompatibleExistingTopicException extends IncompatibleTopicException {

        /**
         * Own fixed serial version for the only concrete incompatible-topic exception shown here.
         */
        private static final long serialVersionUID = 5075815951750161358L;

        /**
         * Create a new {@link TopicControl.IncompatibleExistingTopicException} with
         * exception details.
         *
         * @param message the exception details
         */
        public IncompatibleExistingTopicException(String message) {
            // Passed up through IncompatibleTopicException and AddTopicException, so handlers at
            // any of those three levels receive it.
            super(message);
        }

    }

    /**
     * Stream of notifications that a session attempted to access a non-existent
     * topic path.
     * <p>
     * The stream should register a handler for a topic using a topic selector.
     * </p>
     */
    interface MissingTopicNotificationStream extends Stream {

        /**
         * Notification handler method for handling notifications of missing topics.
         *
         * @param notification the notification
         */
        void onMissingTopic(MissingTopicNotification notification);


        /**
         * Default implementation of {@link MissingTopicNotificationStream}
         * that can be extended, and allows implementations to ignore methods
         * they are not interested in.
         */
        abstract class Default extends Stream.Default implements MissingTopicNotificationStream {

        }

    }

    /**
     * A notification that a session attempted to access a non-existent topic
     * path.
     * <p>
     * The notification should contain the
     * {@link TopicSelector} that the client
     * session tried to subscribe to and a map of properties of the client
     * session.
     * </p>
     */
    interface MissingTopicNotification {

        /**
         * Returns the properties of the client session that attempted to access
         * the missing topic.
         *
         * @return properties of the client session
         */
        Map<String, String> getSessionProperties();

        /**
         * Returns the ID of the session that the request originated from
         *
         * @return the session ID
         */
        default SessionId getSessionId() {
            // The session ID is not stored separately. It is parsed from the "$SessionId" entry of
            // the session properties on every call, so implementations of getSessionProperties
            // have to include that entry for this method to give an ID. If the entry is absent,
            // Map.get yields null and that is what reaches the parser.
            return Diffusion.sessionIdFromString(
                getSessionProperties().get("$SessionId"));
        }

        /**
         * Gets the topic path that was requested
         *
         * @return the topic path
         */
        default String getTopicPath() {
            // Derived from the selector rather than stored, so it is only as specific as the
            // selector. It is the selector's path prefix, which for a selector that can match more
            // than one path need not be a full topic path.
            return getTopicSelector().getPathPrefix();
        }

        /**
         * Gets the topic selector that was selected
         *
         * @return the topic selector
         */
        TopicSelector getTopicSelector();

        /**
         * Returns the names of the servers that were forwarded the request
         * as part of the subscription process.
         *
         * @return server names
         */
        List<String> getServerNames();


    }

}
