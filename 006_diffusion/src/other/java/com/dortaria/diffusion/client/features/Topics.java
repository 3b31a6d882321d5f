package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.types.ByteEncodedEnum;
import com.dortaria.diffusion.client.types.UpdateContext;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feature representing convenience access to the topic supervisory service ..
 */
public interface Topics extends Feature {

    /**
     * Listener acts as call-back mechanism to allow application logic to handle
     * topic events received from Topic Services. If the server publishes a
     * notification associated with a topic that is not registered in the Client
     * library (i.e. no listener registered for this topic, the listener
     * returned by a call to {@link #setFallbackListener(Listener)}) will be
     * called. Implementors should not invoke API methods from within this
     * callback, with the caveat that subscription calls may be made against the
     * topic path passed in this method. Implementors must return true to
     * consume the event, or false should the client library continue to route
     * the event to other listeners.
     */
    interface Listener {

        /**
         * Called when a subscription for a topic path is confirmed. The
         * {@link TopicDetails} are the details of the topic the subscription is
         * to (the details of the topic wildcard pattern if the Topic Path is
         * wildcarded).
         *
         * @param topicPath
         *            the topic path to which subscriber was subscribed
         * @param topicDetails
         *            the details of the topic
         * @return whether this event was consumed by the listener
         */
        boolean onSubscription(String topicPath, TopicDetails topicDetails);

        /**
         * Called when the subscriber is unsubscribed from a topic path. The
         * specified {@link UnsubscribeReason} describes the reason why the
         * unsubscription occurred.
         *
         * @param topicPath
         *            the topic path
         * @param reason
         *            the reason for unsubscription
         * @return whether this event was consumed by the listener
         */
        boolean onUnsubscription(String topicPath, UnsubscribeReason reason);

        /**
         * Called when an update arrives for a topic. Equivalent, but more
         * convenient than using a {@link MessageStream} to listen for updates
         * on this node. Since this handles all topics, it is not possible to
         * use the streams mechanism to allow mapping the received updates to
         * user's own set of Topic POJOs.
         *
         * @param topicPath
         *            the topic path to which the message was published.
         * @param content
         *            the content sent to the topic
         * @param context
         *            the context information
         * @return whether this event was consumed by the listener
         */
        boolean onTopicUpdate(String topicPath, Content content, UpdateContext context);

        /**
         * Simple default implementation suitable for extension.
         */
        class Default implements Listener {

            /**
             * The logger is named after this nested Default class, not after Topics.
             */
            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            @Override
            public boolean onSubscription(String topicPath, TopicDetails topicDetails) {
                LOG.debug("{} - Topic {} subscribed : {}", this, topicPath, topicDetails);
                // Returning false leaves the event unconsumed, so the client library keeps routing
                // it to other listeners.
                return false;
            }

            @Override
            public boolean onUnsubscription(String topicPath, UnsubscribeReason reason) {
                LOG.debug("{} - Topic {} unsubscribed : {}", this, topicPath, reason);
                // Returns false for the same reason: the unsubscription keeps being routed to
                // other listeners.
                return false;
            }

            @Override
            public boolean onTopicUpdate(String topicPath, Content content, UpdateContext context) {
                // Updates reaching this default are logged at warn, while the other two events are
                // logged at debug. This makes updates that no subclass handles visible at normal
                // log levels.
                LOG.warn("{} - Update received for topic {} : {} {}", this, topicPath, content, context);
                // Returning false leaves the update unconsumed, so other listeners can still
                // receive it.
                return false;
            }
        }
    }

    /**
     * Adds a listener for topic change notifications on a topic or topic
     * wildcard pattern. The topic wildcard pattern may contain the following
     * single and multiple level wildcards:
     * <ul>
     * <li>the single level wildcard, which stands for any name at the level of
     * the special character</li>
     * <li>the multi level wildcard, which stands for any number of levels (from
     * 0)</li>
     * </ul>
     * Events generated for each topic the listener is attached to will be
     * passed to the respective listener. The object returned can be used to
     * remove the listener when it is no longer required or null if the path is
     * not supported.
     *
     * @param topicSelector the topic selector indicating the topics of interest
     * @param listener
     *            the listener to register
     * @throws IllegalArgumentException
     *            if the path or listener are null
     * @throws SessionClosedException
     *             if the session has been closed
     * @see #removeListener(Listener)
     */
    void addListener(TopicSelector topicSelector, Listener listener) throws IllegalArgumentException, SessionClosedException;

    /**
     * Adds a listener for topic change notifications on a topic or topic
     * wildcard pattern. The topic wildcard pattern may contain the following
     * single and multiple level wildcards:
     * <ul>
     * <li>the single level wildcard, which stands for any name at the level of
     * the special character</li>
     * <li>the multi level wildcard, which stands for any number of levels (from
     * 0)</li>
     * </ul>
     * Events generated for each topic the listener is attached to will be
     * passed to the respective listener. The object returned can be used to
     * remove the listener when it is no longer required or null if the path is
     * not supported.
     *
     * @param topicPath
     *            the topic path indicating the topics of interest
     * @param listener
     *            the listener to register
     * @throws IllegalArgumentException
     *            if the path or listener are null
     * @throws SessionClosedException
     *             if the session has been closed
     * @see #removeListener(Listener)
     */
    void addListener(String topicPath, Listener listener) throws IllegalArgumentException, SessionClosedException;

    /**
     * Remove a listener. The object passed in must be the object returned from
     * a previous call to {@link #addListener(TopicSelector, Listener)} .
     *
     * @param listener
     *            the listener to remove
     * @throws IllegalArgumentException
     *            if the id is invalid .
     * @throws SessionClosedException
     *             if the session has been closed
     * @see #addListener(TopicSelector, Listener)
     */
    void removeListener(Listener listener) throws SessionClosedException, IllegalArgumentException;

    /**
     * Sets a listener to receive topic notifications for which there is no
     * explicit listener registered for that particular topic. For example, if
     * an application listens for events on topic "A/B" using a listener L1, any
     * events received for node "A/B" will be reported on L1. If however the
     * application does <b>not</b> have L1 registered for node "A/B" as well as
     * a fallback listener L2 set, then L2 will receive notifications for node
     * "A/B". Multiple level wildcards may be used to associate a listener with
     * multiple topic paths, but an application may only have one fallback
     * listener defined.
     *
     * Note that any listeners added using
     * {@link #addListener(TopicSelector, Listener)} will take
     * priority over a fallback listener.
     *
     * @param listener
     *            the listener to set
     * @throws SessionClosedException
     *             if the session is closed or closing
     * @throws IllegalArgumentException
     *             if the fallback listener is null
     * @see #addListener(TopicSelector, Listener)
     */
    void setFallbackListener(Listener listener) throws SessionClosedException, IllegalArgumentException;

    /**
     * Called to indicate completion of a subscribe or unsubscribe request to
     * the server. If an error occurred, a {@link ServerRejectionException}
     * would be passed to one of the failure callbacks below.
     *
     */
    interface CompletionCallback extends Callback {

        /**
         * Called when the registration to this topic wildcard pattern is
         * complete. The registration may not have necessarily been complete
         * before this function was called.
         */
        void onComplete();

        /**
         * Implementation of {@link CompletionCallback} that simply logs the
         * completion
         */
        class Default extends Callback.Default implements CompletionCallback {

            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            @Override
            public void onComplete() {
                // This only logs at debug; completion changes no state here.
                LOG.debug("{} - Completed subscribe/unsubscribe", this);
            }
        }
    }

    /**
     * Called to indicate completion of a subscribe or unsubscribe request to
     * the server. If an error occurred, a {@link ServerRejectionException}
     * would be passed to one of the failure callbacks below.
     *
     * @param <C>
     *            context type
     */
    interface CompletionContextCallback<C> extends ContextCallback<C> {

        /**
         * Called when the registration to this topic wildcard pattern is
         * complete. The registration may not have necessarily been complete
         * before this function was called.
         *
         * @param context
         *            the context data
         */
        void onComplete(C context);

        /**
         * Implementation of {@link CompletionContextCallback} that simply logs
         * the completion
         *
         * @param <C>
         *            context type
         */
        class Default<C> extends ContextCallback.Default<C> implements CompletionContextCallback<C> {

            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            @Override
            public void onComplete(C context) {
                // The context is logged with the completion so it can be matched to the request
                // that supplied it.
                LOG.debug("{} - Completed subscribe/unsubscribe, context={}", this, context);
            }
        }
    }

    /**
     * Subscribes the session to one or more topic paths that match the given
     * path string. For example, passing "topic/cats" will subscribe to a node
     * called "cats" on level 1 of the tree; however, the following could be
     * used to subsribe to any topic that is a child of "topic/":
     *
     * <pre>
     * session.subscribe(&quot;topic/*&quot;);
     * </pre>
     *
     * @param clientTopicSelector
     *            client topic selector for topic selector or wildcard pattern
     * @param completionCallback
     *            the callback for the completion of the request
     * @throws SessionClosedException
     *             if the session has been closed
     * @throws IllegalArgumentException
     *             if the topic path is <code>null</code>, does not exist, or is
     *             invalid
     * @see ClientTopicSelector#fromTopicSelector(TopicSelector)
     * @see #subscribe(String, CompletionCallback)
     */
    void subscribe(TopicSelector clientTopicSelector, CompletionCallback completionCallback)
        throws SessionClosedException, IllegalArgumentException;

    /**
     * Subscribes the session to one or more topic paths that match the given
     * path string. For example, passing "topic/cats" will subscribe to a node
     * called "cats" on level 1 of the tree; however, the following could be
     * used to subsribe to any topic that is a child of "topic/":
     *
     * <pre>
     * session.subscribe(&quot;topic/*&quot;);
     * </pre>
     *
     * @param topicPath
     *            a string containing the topic path for the topic or wildcard
     *            pattern
     * @param completionCallback
     *            the callback for the completion of the request
     * @throws SessionClosedException
     *             if the session has been closed
     * @throws IllegalArgumentException
     *             if the topic path is <code>null</code>, does not exist, or is
     *             invalid
     * @see TopicSelector
     * @see #subscribe(TopicSelector, CompletionCallback)
     */
    void subscribe(String topicPath, CompletionCallback completionCallback)
        throws SessionClosedException, IllegalArgumentException;

    /**
     * Subscribes the session to one or more topic paths that match the given
     * path string. For example, passing "topic/cats" will subscribe to a node
     * called "cats" on level 1 of the tree; however, the following could be
     * used to subsribe to any topic that is a child of "topic/":
     *
     * <pre>
     * session.subscribe(&quot;topic/*&quot;);
     * </pre>
     *
     * @param <C>
     *            the context type
     * @param clientTopicSelector
     *            client topic selector for topic selector or wildcard pattern
     * @param context
     *            context data allowing the caller to associate the completion with a particular selection
     * @param completionCallback
     *            the callback for the completion of the request
     * @throws SessionClosedException
     *             if the session has been closed
     * @throws IllegalArgumentException
     *             if the topic path is <code>null</code>, does not exist, or is
     *             invalid
     * @see ClientTopicSelector#fromTopicSelector(TopicSelector)
     * @see #subscribe(String, Object, CompletionContextCallback)
     */
    <C> void subscribe(TopicSelector clientTopicSelector, C context, CompletionContextCallback<C> completionCallback)
        throws SessionClosedException, IllegalArgumentException;

    /**
     * Subscribes the session to one or more topic paths that match the given
     * path string. For example, passing "topic/cats" will subscribe to a node
     * called "cats" on level 1 of the tree; however, the following could be
     * used to subsribe to any topic that is a child of "topic/":
     *
     * <pre>
     * session.subscribe(&quot;topic/*&quot;);
     * </pre>
     *
     * @param <C>
     *            the context type
     * @param topicPath
     *            a string containing the topic path for the topic or wildcard
     *            pattern
     * @param context
     *            context data allowing the caller to associate the completion with a particular selection
     * @param completionCallback
     *            the callback for the completion of the request
     * @throws SessionClosedException
     *             if the session has been closed
     * @throws IllegalArgumentException
     *             if the topic path is <code>null</code>, does not exist, or is
     *             invalid
     * @see TopicSelector
     * @see #subscribe(TopicSelector, Object, CompletionContextCallback)
     */
    <C> void subscribe(String topicPath, C context, CompletionContextCallback<C> completionCallback)
        throws SessionClosedException, IllegalArgumentException;

    /**
     * Unsubscribes the session to the one or more topic paths that match the
     * given path string.
     *
     * @param clientTopicSelector
     *            client topic selector for a topic selector or wildcard pattern
     * @param completionCallback
     *            the callback for the completion of the request
     * @throws SessionClosedException
     *             if the session has been closed
     * @throws IllegalArgumentException
     *             if the topic path is <code>null</code>, does not exist, or is
     *             invalid
     * @see #unsubscribe(String, CompletionCallback)
     * @see ClientTopicSelector#fromTopicSelector(TopicSelector)
     */
    void unsubscribe(TopicSelector clientTopicSelector, CompletionCallback completionCallback)
        throws SessionClosedException, IllegalArgumentException;

    /**
     * Unsubscribes the session to the one or more topic paths that match the
     * given path string.
     *
     * @param topicPath
     *            a string containing the topic path for the topic or wildcard
     *            pattern
     * @param completionCallback
     *            the callback for the completion of the request
     * @throws SessionClosedException
     *             if the session has been closed
     * @throws IllegalArgumentException
     *             if the topic path is <code>null</code>, does not exist, or is
     *             invalid
     * @see #unsubscribe(TopicSelector, CompletionCallback)
     * @see TopicSelector
     */
    void unsubscribe(String topicPath, CompletionCallback completionCallback)
        throws SessionClosedException, IllegalArgumentException;

    /**
     * Unsubscribes the session to the one or more topic paths that match the
     * given path string.
     *
     * @param <C>
     *            the context type
     * @param clientTopicSelector
     *            client topic selector for a topic selector or wildcard pattern
     * @param context
     *            context data allowing the caller to associate the completion with a particular selection
     * @param completionCallback
     *            the callback for the completion of the request
     * @throws SessionClosedException
     *             if the session has been closed
     * @throws IllegalArgumentException
     *             if the topic path is <code>null</code>, does not exist, or is
     *             invalid
     * @see #unsubscribe(String, Object, CompletionContextCallback)
     * @see ClientTopicSelector#fromTopicSelector(TopicSelector)
     */
    <C> void unsubscribe(TopicSelector clientTopicSelector, C context, CompletionContextCallback<C> completionCallback)
        throws SessionClosedException, IllegalArgumentException;

    /**
     * Unsubscribes the session to the one or more topic paths that match the
     * given path string.
     *
     * @param <C>
     *            the context type
     * @param topicPath
     *            a string containing the topic path for the topic or wildcard
     *            pattern
     * @param context
     *            context data allowing the caller to associate the completion with a particular selection
     * @param completionCallback
     *            the callback for the completion of the request
     * @throws SessionClosedException
     *             if the session has been closed
     * @throws IllegalArgumentException
     *             if the topic path is <code>null</code>, does not exist, or is
     *             invalid
     * @see #unsubscribe(TopicSelector, Object, CompletionContextCallback)
     * @see TopicSelector
     */
    <C> void unsubscribe(String topicPath, C context, CompletionContextCallback<C> completionCallback)
        throws SessionClosedException, IllegalArgumentException;

    /**
     * Performs a fetch using a {@link TopicSelector} at the
     * server associated with the supplied topic path or wildcard pattern.
     *
     * @param clientTopicSelector client topic selector for topic selector or wildcard pattern
     * @param recordReplyStream
     *          the stream on which to receive the content notifications
     * @throws SessionClosedException
     *           if the session has been closed
     * @throws IllegalArgumentException
     *           if the topic path is <code>null</code> or invalid
     * @throws IllegalArgumentException
     *           if the  topic path does not exist
     * @see FetchStream
     * @see #fetch(String, FetchStream)
     */
    void fetch(TopicSelector clientTopicSelector, FetchStream recordReplyStream)
            throws IllegalArgumentException, SessionClosedException;

    /**
     * Performs a fetch at the server associated with the supplied topic path or
     * wildcard pattern.
     *
     * @param topicPath topic path to perform fetch on
     * @param recordReplyStream the callback consumer for the responses from the server
     * @throws SessionClosedException
     *           if the session has been closed
     * @throws IllegalArgumentException
     *           if the topic path is <code>null</code> or invalid
     * @throws IllegalArgumentException
     *           if the  topic path does not exist
     * @see FetchStream
     * @see #fetch(TopicSelector, FetchStream)
     */
    void fetch(String topicPath, FetchStream recordReplyStream)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Performs a fetch using a {@link TopicSelector} at the
     * server associated with the supplied topic path or wildcard pattern.
     *
     * @param <C> context type
     * @param clientTopicSelector client topic selector for topic selector or wildcard pattern
     * @param context context data allowing the caller to associate this after fetch with a
     *                particular reply
     * @param recordReplyStream the stream on which to receive the content notifications
     * @throws SessionClosedException
     *           if the session has been closed
     * @throws IllegalArgumentException
     *           if the topic path is <code>null</code> or invalid
     * @throws IllegalArgumentException
     *           if the  topic path does not exist
     * @see FetchContextStream
     * @see #fetch(String, Object, FetchContextStream)
     */
    <C> void fetch(
            TopicSelector clientTopicSelector,
            C context,
            FetchContextStream<C> recordReplyStream) throws IllegalArgumentException, SessionClosedException;

    /**
     * Performs a fetch at the server associated with the supplied topic path or
     * wildcard pattern.
     *
     * @param <C> context type
     * @param topicPath topic path to perform fetch on
     * @param context context data allowing the caller to associate this after fetch with a
     *                particular reply
     * @param recordReplyStream the callback consumer for the responses from the server
     * @throws SessionClosedException
     *           if the session has been closed
     * @throws IllegalArgumentException
     *           if the topic path is <code>null</code> or invalid
     * @throws IllegalArgumentException
     *           if the  topic path does not exist
     * @see FetchContextStream
     * @see #fetch(TopicSelector, Object, FetchContextStream)
     */
    <C> void fetch(
            String topicPath,
            C context,
            FetchContextStream<C> recordReplyStream) throws IllegalArgumentException, SessionClosedException;

    /**
     * Get all listeners that match a specified topic path.
     * @param topicPath The topic path.
     * @return a set of listeners that match the supplied topic path.
     */
    Set<Listener> getListenersForTopic(String topicPath);

    /**
     * Request the server to return details of a topic. The {@link TopicDetails}
     * provide a description of the state of the topic.
     *
     * @param topicPath
     *            the topic path
     * @param requiredDetails
     *            the required topic details
     * @param callback
     *            the callback
     *
     * @see TopicDetailsCallback
     * @see TopicDetails
     * @throws IllegalArgumentException
     *             if topicPath is null or does not exist
     * @throws SessionClosedException
     *             if the session is closed or closing
     */
    void getTopicDetails(String topicPath, TopicDetails.Level requiredDetails, TopicDetailsCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Request the server to return details of a topic. The {@link TopicDetails}
     * provide a description of the state of the topic.
     *
     * @param <C>
     *            the context type
     * @param topicPath
     *            the topic path
     * @param requiredDetails
     *            the required topic details
     * @param context
     *            the context
     * @param callback
     *            the callback
     *
     * @see TopicDetailsContextCallback
     * @see TopicDetails
     * @throws IllegalArgumentException
     *             if topicPath is null or does not exist
     * @throws SessionClosedException
     *             if the session is closed or closing
     */
    <C> void getTopicDetails(
            String topicPath,
            TopicDetails.Level requiredDetails,
            C context,
            TopicDetailsContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Called with the result of a request for details on a topic.
     *
     */
    interface TopicDetailsCallback extends Callback {

        /**
         * Called with the details of a topic specified in a request for topic
         * details.
         *
         * @param topicPath the topic path
         * @param details   The details of the topic
         */
        void onTopicDetails(String topicPath, TopicDetails details);

        /**
         * Called when the server informs the client that there is no system
         * known topic for this topic path.
         *
         * @param topicPath the topic path
         *
         * @see #getTopicDetails(String, TopicDetails.Level, TopicDetailsCallback)
         */
        void onTopicUnknown(String topicPath);

        /**
         * Default implementation for the {@link TopicDetailsCallback} that logs
         * the response and error callbacks.
         */
        class Default extends Callback.Default implements TopicDetailsCallback {

            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            @Override
            public void onTopicDetails(String topicPath, TopicDetails details) {
                // Topic details are logged at info, and an unknown topic is logged at warn below.
                LOG.info("{} - Topic Details received for {} : {}", this, topicPath, details);
            }

            @Override
            public void onTopicUnknown(String topicPath) {
                // An unknown topic is only logged; no exception is raised and nothing is retried.
                LOG.warn("{} - Topic Details requested for {} but topic not known", this, topicPath);
            }
        }
    }

    /**
     * Called with the result of a request for details on a topic.
     *
     * @param <C>
     *            the context type
     */
    interface TopicDetailsContextCallback<C> extends ContextCallback<C> {

        /**
         * Called with the details of the named topic specified in a previous
         * request for topic details.
         *
         * @param context the context
         * @param topicPath the topic path
         * @param details   The details of the topic
         */
        void onTopicDetails(C context, String topicPath, TopicDetails details);

        /**
         * Called when the server informs the client that there is no system
         * known topic for this topic specification.
         *
         * @param context   the context
         * @param topicPath the topic path
         *
         * @see #getTopicDetails(String, TopicDetails.Level, Object,
         *      TopicDetailsContextCallback)
         */
        void onTopicUnknown(C context, String topicPath);

        /**
         * Default implementation for the {@link TopicDetailsContextCallback}
         * that logs the response and error callbacks.
         *
         * @param <C>
         *            the context type
         */
        class Default<C> extends ContextCallback.Default<C> implements TopicDetailsContextCallback<C> {

            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            @Override
            public void onTopicDetails(C context, String topicPath, TopicDetails details) {
                LOG.info("{} - Topic Details received for {} : {}, context={}", this, topicPath, details, context);
            }

            @Override
            public void onTopicUnknown(C context, String topicPath) {
                // The context is included so a warning can be traced back to the request that
                // passed it.
                LOG.warn("{} - Topic Details requested for {} but topic not known, context={}", this, topicPath, context);
            }
        }
    }

    /**
     * A stream for {@link Topics#fetch(String, FetchStream)} replies.
     */
    interface FetchStream extends Stream {

        /**
         * Called when an update arrives for a topic.
         *
         * @param topicPath the topic path.
         * @param content  the content sent to the topic.
         */
        void onFetchReply(String topicPath, Content content);

        /**
         * Default implementation for FetchStream.
         */
        public static abstract class Default extends Stream.Default implements FetchStream {
        }
    }

    /**
     * A context stream for {@link Topics#fetch(String, Object, FetchContextStream)} replies.
     * @param <C> the context type.
     */
    interface FetchContextStream<C> extends ContextStream<C> {

        /**
         * Called when an update arrives for a topic.
         * @param context the context.
         * @param topicPath the topic path.
         * @param content  the content sent to the topic.
         */
        void onFetchReply(C context, String topicPath, Content content);

        /**
         * Default implementation for FetchStream.
         * @param <C> the context type.
         */
        public static abstract class Default<C> extends ContextStream.Default<C> implements FetchContextStream<C> {
        }
    }

    /**
     * Reasons for receiving an unsubscription. These correspond to the
     * unsubscription reasons defined in the Diffusion wire protocol.
     */
    enum UnsubscribeReason implements ByteEncodedEnum {

        /**
         * When {@link Topics#unsubscribe(String, Topics.CompletionCallback)} is invoked.
         */
        REQUESTED(0),

        /**
         * When subscription is removed on the server by the server itself.
         */
        CONTROL(1),

        /**
         * When the source of the topic is removed.
         */
        REMOVAL(2);

        /**
         * These codes are the wire values for the reasons. Changing a number changes what is sent
         * and understood, whatever order the constants are declared in.
         */
        private final byte theCode;

        /**
         * The cast keeps only the low 8 bits, so codes must stay within -128 to 127. For example,
         * 2 stays 2, but 200 would become -56.
         */
        private UnsubscribeReason(int code) {
            theCode = (byte) code;
        }

        @Override
        public byte getCode() {
            // Callers encode this byte rather than ordinal(), so reordering the constants does not
            // change the encoding.
            return theCode;
        }
    }
}
