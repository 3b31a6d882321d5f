package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.callbacks.TopicTreeHandler;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.Bytes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topic control feature. Used to add/remove topics, and to register
 * handlers for missing topics and topic events.
 *
 * <p>Such methods like {@link #addTopic(String, TopicDetails, TopicControl.AddCallback)}
 * can specify topic details which typically are controlling number of things.
 * </p>
 */
public interface TopicControl extends Feature {

    /**
     * Creates a specification for a topic of the given type.
     *
     * @param topicType type of the topic that we want to create
     * @return a topic specification for the given type
     * @throws IllegalArgumentException if the topic type is invalid
     */
    TopicSpecification newSpecification(TopicType topicType)
        throws IllegalArgumentException;

    /**
     * Creates a specific topic details builder.
     * @param builderClass to create
     * @return builder for the given details class
     * @param <D> topic details type
     * @param <B> topic builder type
     * @throws IllegalArgumentException if proper constructor could not be found
     * @throws UnsupportedOperationException if object could not be created.
     */
    <D extends com.dortaria.diffusion.client.topics.details.TopicDetails,
        B extends TopicDetails.Builder<B, D>>
    B newDetailsBuilder(Class<B> builderClass)
        throws IllegalArgumentException, UnsupportedOperationException;

    /**
     * Creates a default topic details instance, based on topic type to be added.
     * @param type topic type
     * @return default topic details
     * @throws IllegalArgumentException if topic type is null, or topic details cannot be
     *     created for the type specified
     * @throws IllegalStateException if object could not be created. See {@link #newDetailsBuilder(Class)}
     *     methods for details
     * @throws UnsupportedOperationException if some new topic type has been added
     */
    TopicDetails newDetails(TopicType type)
        throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException;

    /**
     * Adds a topic to the path specified, using topic details, and
     * supplied context.
     *
     * <p>
     * If user wants to set the topic value, {@link #addTopic(String, TopicDetails, Bytes, Object, AddContextCallback)}
     * allows to do that in one transaction.
     * </p>
     *
     * @param topicPath a path to the topic.
     * @param details Topic properties.
     * @param context context to be passed to the callback
     * @param callback callback to invoke upon success
     * @param <C> type of context
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided topic name or specification has a problem
     */
    <C> void addTopic(
        String topicPath,
        TopicDetails details,
        C context,
        AddContextCallback<C> callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Adds a topic to the path specified, using topic details and initial value, and
     * supplied context.
     *
     * <p>
     * Note that topic can be added without an initial value. In that case it is
     * a {@link #addTopic(String, TopicDetails, Object, AddContextCallback)} that we desire.
     * </p>
     *
     * @param topicPath a path to the topic.
     * @param details see {@link #addTopic(String, TopicDetails, AddCallback)}
     * @param value a value that, if addTopic operation is successful, will
     *             be initial topic value
     * @param context context to be passed to the callback
     * @param callback callback to invoke upon success
     * @param <C> type of context
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided topic name or specification has a problem
     */
    <C> void addTopic(
        String topicPath,
        TopicDetails details,
        Bytes value,
        C context,
        AddContextCallback<C> callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Adds a topic to the path specified, using topic details.
     *
     * <p>
     * If user wants to set the topic value, {@link #addTopic(String, TopicDetails, Bytes, AddCallback)}
     * allows to do that in one transaction.
     * </p>
     *
     * @param topicPath a path to the topic.
     * @param details Topic properties.
     * @param callback callback to invoke upon success
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided topic name or specification has a problem
     */
    void addTopic(
        String topicPath,
        TopicDetails details,
        AddCallback callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Adds a topic to the path specified, using topic details and initial value.
     *
     * <p>
     * Note that topic can be added without an initial value. In that case it is
     * a {@link #addTopic(String, TopicDetails, AddCallback)}
     * that we desire.
     * </p>
     *
     * @param topicPath a path to the topic.
     * @param details see {@link #addTopic(String, TopicDetails, AddCallback)}
     * @param value a value that, if request is successful, will
     *             be initial topic value
     * @param callback callback to invoke upon success
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided topic name or specification has a problem
     */
    void addTopic(
        String topicPath,
        TopicDetails details,
        Bytes value,
        AddCallback callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Adds a topic to the path specified, using type specification.
     *
     * <p>
     * If user wants to set the initial value in the same operation,
     * {@link #addTopic(String, TopicType, Bytes, AddCallback)} can be used.
     * </p>
     *
     * @see TopicDetails.Builder
     * @param topicPath a path to the topic.
     * @param topicType type of the topic, which is relevant to the client
     *             that wants to create topic.
     * @param callback callback to invoke upon completion
     * @return topic details recognised by the client and the server.
     * @throws IllegalArgumentException if provided topic path doesn't
     *             follow rules or topic type is incorrect. See exceptions
     *             for more details.
     * @throws IllegalStateException if client doesn't recognise such a
     *             type or it cannot be properly used to identify
     *             topic's value
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     */
    TopicDetails addTopic(
        String topicPath,
        TopicType topicType,
        AddCallback callback
    ) throws IllegalArgumentException,
        IllegalStateException,
        SessionClosedException;

    /**
     * Adds a topic to the path specified, using type specification and initial value.
     *
     * <p>
     * Note that topic can be added without an initial value. In that case it is
     * a {@link #addTopic(String, TopicType, AddCallback)} that we desire.
     * </p>
     *
     * @param topicPath a path to the topic.
     * @param topicType see {@link #addTopic(String, TopicType, AddCallback)}
     * @param value a value that, if request is successful, will
     *             be initial topic value
     * @param callback callback to invoke upon completion
     * @return see {@link #addTopic(String, TopicType, AddCallback)}
     * @throws IllegalArgumentException if provided topic path doesn't
     *             follow rules or topic type is incorrect. See exceptions
     *             for more details.
     * @throws IllegalStateException if client doesn't recognise such a
     *             type or it cannot be properly used to identify
     *             topic's value
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     */
    TopicDetails addTopic(
        String topicPath,
        TopicType topicType,
        Bytes value,
        AddCallback callback)
        throws IllegalArgumentException,
        IllegalStateException,
        SessionClosedException;

    /**
     * Adds a topic to the path specified, using type specification, and
     * supplied context.
     *
     * <p>
     * If user wants to set the initial value in the same operation,
     * {@link #addTopic(String, TopicType, Bytes, Object, AddContextCallback)} can be used.
     * </p>
     *
     * @see TopicDetails.Builder
     * @param context to be passed with the callback
     * @param topicPath a path to the topic.
     * @param topicType type of the topic, which is relevant to the client
     *             that wants to create topic.
     * @param callback callback to invoke upon completion
     * @return topic details recognised by the client and the server.
     * @throws IllegalArgumentException if provided topic path doesn't
     *             follow rules or topic type is incorrect. See exceptions
     *             for more details.
     * @throws IllegalStateException if client doesn't recognise such a
     *             type or it cannot be properly used to identify
     *             topic's value
     * @throws SessionClosedException if session does not exist anymore on
     *         provided session
     * @param <C> type of context to be returned with the callback
     */
    <C> TopicDetails addTopic(
        String topicPath,
        TopicType topicType,
        C context,
        AddContextCallback<C> callback
    ) throws IllegalArgumentException, IllegalStateException, SessionClosedException;

    /**
     * Adds a topic to the path specified, using type and value specification, and
     * supplied context.
     *
     * <p>
     * Note that topic can be added without an initial value. In that case it is
     * a {@link #addTopic(String, TopicType, Object, AddContextCallback)} that we desire.
     * </p>
     *
     * @param context to be passed with the callback
     * @param topicPath a path to the topic.
     * @param topicType see {@link #addTopic(String, TopicType, Object, AddContextCallback)}
     * @param value a value that, if request is successful, will
     *             be initial topic value
     * @param callback callback to invoke upon completion
     * @return see {@link #addTopic(String, TopicType, Object, AddContextCallback)}
     * @throws IllegalArgumentException if provided topic path doesn't
     *             follow rules or topic type is incorrect. See exceptions
     *             for more details.
     * @throws IllegalStateException if client doesn't recognise such a
     *             type or it cannot be properly used to identify
     *             topic's value
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @param <C> type of context to be returned with the callback
     */
    <C> TopicDetails addTopic(
        String topicPath,
        TopicType topicType,
        Bytes value,
        C context,
        AddContextCallback<C> callback
    ) throws IllegalArgumentException, IllegalStateException, SessionClosedException;

    /**
     * Adds a topic to the path specified, using topic specification, and
     * supplied context.
     *
     * <p>
     * If user wants to set the initial value in the same operation,
     * {@link #addTopic(String, TopicSpecification, Bytes, Object, AddContextCallback)} can be used.
     * </p>
     *
     * @param context to be passed with the callback
     * @param topicSpecification topic specification
     * @param topicPath a path to the topic.
     * @param callback callback to invoke upon completion
     * @throws IllegalArgumentException if provided topic path doesn't
     *             follow rules or topic specification is incorrect. See exceptions
     *             for more details.
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @param <C> type of context to be returned with the callback
     */
    <C> void addTopic(
        String topicPath,
        TopicSpecification topicSpecification,
        C context,
        AddContextCallback<C> callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Adds a topic to the path specified, using topic specification and initial value, and
     * supplied context.
     *
     * <p>
     * Note that topic can be added without an initial value. In that case it is
     * a {@link #addTopic(String, TopicSpecification, Object, AddContextCallback)}
     * that we desire.
     * </p>
     *
     * @param context to be passed with the callback
     * @param topicPath a path to the topic.
     * @param topicSpecification see {@link #addTopic(String, TopicSpecification, Object, AddContextCallback)}
     * @param value a value that, if request is successful, will
     *             be initial topic value
     * @param callback callback to invoke upon completion
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided topic path doesn't
     *             follow rules or topic specification is incorrect. See exceptions
     *             for more details.
     * @param <C> type of context to be returned with the callback
     */
    <C> void addTopic(
        String topicPath,
        TopicSpecification topicSpecification,
        Bytes value,
        C context,
        AddContextCallback<C> callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Adds a topic to the path specified, using topic specification.
     *
     * <p>
     * If user wants to set the initial value in the same operation,
     * {@link #addTopic(String, TopicSpecification, Bytes, AddCallback)} can be used.
     * </p>
     *
     * @param topicSpecification topic specification
     * @param topicPath a path to the topic.
     * @param callback callback to invoke upon completion
     * @throws IllegalArgumentException if provided topic path doesn't
     *             follow rules or topic specification is incorrect. See exceptions
     *             for more details.
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     */
    void addTopic(
        String topicPath,
        TopicSpecification topicSpecification,
        AddCallback callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Adds a topic to the path specified, using topic specification and initial value.
     *
     * <p>
     * Note that topic can be added without an initial value. In that case it is
     * a {@link #addTopic(String, TopicSpecification, AddCallback)}
     * that we desire.
     * </p>
     *
     * @param topicPath a path to the topic.
     * @param topicSpecification see {@link #addTopic(String, TopicSpecification, AddCallback)}
     * @param value a value that, if request is successful, will
     *             be initial topic value
     * @param callback callback to invoke upon completion
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided topic path doesn't
     *             follow rules or topic specification is incorrect. See exceptions
     *             for more details.
     */
    void addTopic(
        String topicPath,
        TopicSpecification topicSpecification,
        Bytes value,
        AddCallback callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Adds a topic using given value, under specific path.
     *
     * @param topicPath a path to the topic
     * @param topicValue a value of the topic
     * @param callback invoked upon success of the operation
     * @param <T> type of the topic value
     * @return details with which we add given topic
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided path or value is invalid
     */
    <T> TopicDetails addTopicFromValue(
        String topicPath,
        T topicValue,
        AddCallback callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Adds a topic using given value, under specific path.
     *
     * @param topicPath a path to the topic
     * @param topicValue a value of the topic
     * @param context a context that will be passed to the callback
     * @param callback invoked upon success of the operation
     * @param <T> type of the topic value
     * @param <C> type of the context
     * @return details with which we add given topic
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided path or value is invalid
     */
    <T, C> TopicDetails addTopicFromValue(
        String topicPath,
        T topicValue,
        C context,
        AddContextCallback<C> callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Remove topics that match given topic selector.
     *
     * @param topicSelector A topic selector of the topics to be removed
     * @param callback Callback returning the outcome of the operation
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided selector is invalid
     * @deprecated use {@link #remove(String, RemovalCallback)}
     */
    @Deprecated
    void removeTopics(
        String topicSelector,
        RemoveCallback callback) throws IllegalArgumentException,
        SessionClosedException;

    /**
     * Remove topics that match given topic selector, passing context along the
     * lifetime of the call.
     *
     * @param topicSelector A topic selector of the topics to be removed
     * @param context Context returning the outcome of the operation
     * @param callback Callback returning the outcome of the operation
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided selector is invalid
     * @param <C> Topic removal context.
     * @deprecated use {@link #remove(String, Object, RemovalContextCallback)}
     */
    @Deprecated
    <C> void removeTopics(
        String topicSelector,
        C context,
        RemoveContextCallback<C> callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Remove topics that match given topic selector.
     *
     * @param topicSelector A topic selector of the topics to be removed
     * @param callback Callback returning the outcome of the operation
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided selector is invalid
     */
    void remove(
        String topicSelector,
        RemovalCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Remove topics that match given topic selector, passing context along the
     * lifetime of the call.
     *
     * @param topicSelector A topic selector of the topics to be removed
     * @param context Context returning the outcome of the operation
     * @param callback Callback returning the outcome of the operation
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided selector is invalid
     * @param <C> Topic removal context.
     */
    <C> void remove(
        String topicSelector,
        C context,
        RemovalContextCallback<C> callback
    ) throws IllegalArgumentException, SessionClosedException;

    /**
     * Remove topics that were added on the session.
     *
     * @param topicSelector A topic selector of the topics to be removed
     * @param callback Callback returning the outcome of the operation
     * @throws SessionClosedException if session does not exist anymore
     *             on provided session
     * @throws IllegalArgumentException if provided selector is invalid
     */
    void removeTopicsWithSession(
        String topicSelector,
        TopicTreeHandler callback) throws IllegalArgumentException,
        SessionClosedException;

    /**
     * Adds a handler for missing topic events.
     *
     * @param selector selector to match missing topics
     * @param handler handler instance to invoke on a missing topic
     *             subscription
     * @throws SessionClosedException if session is not available anymore
     * @throws IllegalArgumentException if selector or the handler is invalid
     */
    void addMissingTopicHandler(
        String selector,
        MissingTopicHandler handler) throws IllegalArgumentException,
        SessionClosedException;

    /**
     * Adds a topic event listener. Topic events include notifications
     * about topics without subscribers, and topics with subscribers.
     *
     * @param selector Selector to match topic paths to receive events for.
     * @param topicEvents Event listener to handle notifications when topics
     * gain or lose subscribers.
     * @throws SessionClosedException if session was not available anymore
     * @throws IllegalArgumentException if selector and listener validation
     *             failed.
     */
    void addTopicEventListener(
        String selector,
        TopicEventListener topicEvents) throws IllegalArgumentException,
        SessionClosedException;

    /**
     * Notification of a subscription to a missing topic.
     */
    interface MissingTopicNotification {

        /**
         * Get the session ID associated with this notification.
         */
        SessionId getSessionId();

        /**
         * Get the topic path that wasn't found.
         */
        String getTopicPath();

        /**
         * Get the topic selector associated with this notification.
         */
        TopicSelector getTopicSelector();

        /**
         * Proceed with the subscription.
         */
        void proceed() throws SessionClosedException;

        /**
         * Cancel the subscription.
         */
        void cancel() throws SessionClosedException;

    }

    /**
     * Handler interface for missing topic registrations.
     */
    interface MissingTopicHandler extends com.dortaria.diffusion.client.features.TopicTreeHandler {

        /**
         * Callback invoked when a missing notification is issued.
         *
         * @param notification The missing topic registration.
         */
        void onMissingTopic(MissingTopicNotification notification);

        /**
         * The default implementation of MissingTopicHandler.
         */
        abstract class Default extends com.dortaria.diffusion.client.features.TopicTreeHandler.Default
            implements MissingTopicHandler {

        }
    }

    /**
     * Callback invoked when a callback is made as a result of an
     * add topic operation, without context.
     */
    interface AddCallback extends com.dortaria.diffusion.client.features.Callback {

        /**
         * Callback invoked with the topic path that has been added.
         *
         * @param topicPath The topic path that was added.
         */
        void onTopicAdded(String topicPath);

        /**
         * Callback invoked with the topic path that failed to be added,
         * passed through a {@link TopicAddFailReason} identifier.
         *
         * @param topicPath The topic path that failed to be added.
         * @param reason Reason this has failed
         */
        void onTopicAddFailed(String topicPath, TopicAddFailReason reason);

        /**
         * The default implementation of AddCallback.
         */
        class Default extends com.dortaria.diffusion.client.features.Callback.Default implements AddCallback {

            /**
             * This logger is keyed by AddCallback.Default, apart from the context variant below.
             */
            private static final Logger LOG = LoggerFactory.getLogger(AddCallback.Default.class);

            /**
             * A successful add is only logged at debug. Override it to act on the new topic.
             */
            @Override
            public void onTopicAdded(String topicPath) {
                // The callback's toString and the added path identify the request in the log line.
                LOG.debug("{} - Topic {} added", this, topicPath);
            }

            /**
             * A failed add is logged at warn, a higher level than success, so failures show where
             * successes are hidden.
             */
            @Override
            public void onTopicAddFailed(String topicPath, TopicAddFailReason reason) {
                // The TopicAddFailReason is printed by its enum name.
                LOG.warn("{} - Failed to add topic {} : {}", this, topicPath, reason);
            }
        }
    }

    /**
     * Callback invoked when a callback is made as a result of an
     * add topic operation, with context. The topic that was added
     * will be passed to {@link #onTopicAdded(Object, String)}
     *
     * @param <C> Type of context
     */
    interface AddContextCallback<C> extends com.dortaria.diffusion.client.features.ContextCallback<C> {

        /**
         * Callback invoked with the topic path that has been added, supplied with context.
         *
         * @param context A Context supplied with request.
         * @param topicPath The topic path that was added.
         */
        void onTopicAdded(C context, String topicPath);

        /**
         * Callback invoked with the topic path that failed to be added
         * and the context supplied with the request.
         *
         *
         * @param context A Context supplied with the request.
         * @param topicPath The topic path that failed to be added.
         * @param controlError Reason for add failure.
         */
        void onTopicAddFailed(C context, String topicPath, TopicAddFailReason controlError);

        /**
         * The default implementation of AddContextCallback.
         */
        class Default<C> extends com.dortaria.diffusion.client.features.ContextCallback.Default<C>
            implements AddContextCallback<C> {

            /**
             * This logger category is separate from AddCallback.Default.
             */
            private static final Logger LOG = LoggerFactory.getLogger(AddContextCallback.Default.class);

            /**
             * Same as the context-free form, with the context added to the message. It only logs.
             */
            @Override
            public void onTopicAdded(C context, String topicPath) {
                // The context is printed through its toString, and a null context shows as "null".
                LOG.debug("{} - Topic {} added, context={}", this, topicPath, context);
            }

            /**
             * Warn level, matching AddCallback.Default.onTopicAddFailed.
             */
            @Override
            public void onTopicAddFailed(C context, String topicPath, TopicAddFailReason controlError) {
                // The failing path, the reason and the context are all printed, so concurrent adds
                // can be told apart.
                LOG.warn("{} - Failed to add topic {} : {}, context={}", this, topicPath, controlError, context);
            }
        }
    }

    /**
     * Callback invoked when a callback is made as a result of a
     * remove operation, without context.
     *
     * @deprecated Use {@link RemovalCallback} with {@link #remove(String, RemovalCallback)}
     */
    @Deprecated
    interface RemoveCallback extends com.dortaria.diffusion.client.features.Callback {

        /**
         * Callback invoked when removal operation completes.
         */
        void onTopicsRemoved();

        /**
         * The default implementation of RemoveCallback.
         */
        class Default extends com.dortaria.diffusion.client.features.Callback.Default implements RemoveCallback {

            /**
             * This belongs to the deprecated RemoveCallback. Its message text is the same as
             * RemovalCallback.Default's, so only the logger category shows which one ran.
             */
            private static final Logger LOG = LoggerFactory.getLogger(RemoveCallback.Default.class);

            /**
             * This default only logs. Override it to act after topics are removed.
             */
            @Override
            public void onTopicsRemoved() {
                // The message does not say how many topics were removed, because the callback
                // receives no count.
                LOG.debug("{} - Removed topic(s)", this);
            }
        }
    }

    /**
     * Callback invoked when a callback is made as a result of a
     * remove operation, without context.
     *
     *
     */
    interface RemovalCallback extends Callback {

        /**
         * Callback invoked when removal operation completes.
         */
        void onTopicsRemoved();

        /**
         * The default implementation of RemovalCallback.
         */
        class Default extends Callback.Default implements RemovalCallback {

            /**
             * This logger is keyed by RemovalCallback.Default, apart from the deprecated
             * RemoveCallback.Default.
             */
            private static final Logger LOG = LoggerFactory.getLogger(RemovalCallback.Default.class);

            /**
             * Called when the removal completes. This default only logs.
             */
            @Override
            public void onTopicsRemoved() {
                // The text is the same as the deprecated callback's, so filter by logger category
                // to separate them.
                LOG.debug("{} - Removed topic(s)", this);
            }
        }
    }

    /**
     * Callback invoked when a callback is made as a result of a
     * remove operation, with context.
     *
     * @param <C> The context type
     * @deprecated Use {@link RemovalContextCallback} with {@link #remove(String, Object, RemovalContextCallback)}
     */
    @Deprecated
    interface RemoveContextCallback<C> extends com.dortaria.diffusion.client.features.ContextCallback<C> {

        /**
         * Callback invoked when removal operation completes.
         *
         * @param context The context supplied
         */
        void onTopicsRemoved(C context);

        /**
         * The default implementation of RemoveContextCallback.
         *
         * @param <C> The context type
         */
        class Default<C> extends com.dortaria.diffusion.client.features.ContextCallback.Default<C>
            implements RemoveContextCallback<C> {

            /**
             * This belongs to the deprecated RemoveContextCallback. It uses its own category,
             * separate from RemovalContextCallback.Default.
             */
            private static final Logger LOG = LoggerFactory.getLogger(RemoveContextCallback.Default.class);

            /**
             * This default only logs the context. Override it to act on completion.
             */
            @Override
            public void onTopicsRemoved(C context) {
                // The context is printed through its toString, and a null context shows as "null".
                LOG.debug("{} - Removed topic(s), context={}", this, context);
            }
        }
    }

    /**
     * Callback invoked when a callback is made as a result of a
     * remove operation, with context.
     *
     * @param <C> The context type
     */
    interface RemovalContextCallback<C> extends ContextCallback<C> {

        /**
         * Callback invoked when removal operation completes.
         *
         * @param context The context supplied
         */
        void onTopicsRemoved(C context);

        /**
         * The default implementation of RemovalContextCallback.
         *
         * @param <C> The context type
         */
        class Default<C> extends ContextCallback.Default<C> implements RemovalContextCallback<C> {

            /**
             * This logger category is separate from the deprecated RemoveContextCallback.Default,
             * which writes the same message text.
             */
            private static final Logger LOG = LoggerFactory.getLogger(RemovalContextCallback.Default.class);

            /**
             * Called when the removal completes. This default only logs.
             */
            @Override
            public void onTopicsRemoved(C context) {
                // The context is printed as supplied. The message gives no count of removed
                // topics.
                LOG.debug("{} - Removed topic(s), context={}", this, context);
            }
        }
    }

    /**
     * Listener interface for topic subscriber events.
     */
    interface TopicEventListener extends TopicTreeHandler {

        /**
         * Event where it has been determined that a topic has at least one
         * client subscribed.
         *
         * @param topicPath Topic path that has clients subscribed.
         */
        void onHasSubscribers(String topicPath);

        /**
         * Event where it has been determined that the topic has no clients
         * subscribed.
         *
         * @param topicPath Topic path that has no clients subscribed.
         */
        void onNoSubscribers(String topicPath);

        /**
         * Default implementation of a topic event listener.
         */
        abstract class Default extends TopicTreeHandler.Default implements TopicEventListener {

        }
    }
}
