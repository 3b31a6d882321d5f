package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Feature used to control the sessions that are subscribed to topics.
 * <P>
 * To retrieve an instance of this feature:
 * </P>
 * <PRE>
 * <CODE>
 * Session session = Diffusion.connect(...);
 * SubscriptionControl subscriptionControl = session.feature(SubscriptionControl.class);
 * </CODE>
 * </PRE>
 * <P>
 * <b>Instances of this interface are safe for use by multiple concurrent
 * threads and will be non-blocking if there is capacity in the client output
 * buffer.</b>
 * </P>
 */
public interface SubscriptionControl extends Feature {

    /**
     * Subscribes a session to selected topics.
     * <P>
     * This method is equivalent to calling {@link #subscribe(SessionId, String, String)}
     * with an empty string as the reason.
     * </P>
     *
     * @param sessionId  specifies the ID of the target session
     * @param topicSelector  the topic selector expression matching the topics
     *     the target session will be subscribed to and any topic
     *     specifications
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    default CompletableFuture<?> subscribe(SessionId sessionId, String topicSelector) {
        // Delegates with an empty reason rather than null, so an implementation of the
        // three-argument form never receives a null reason through this path. Any
        // IllegalArgumentException or NullPointerException that form throws for an invalid or null
        // selector reaches the caller directly, not through the returned future. The two-argument
        // overloads differ only in the selector type, so a call passing a literal null selector is
        // ambiguous and does not compile without a cast.
        return subscribe(sessionId, topicSelector, "");
    }

    /**
     * Subscribes a session to selected topics.
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>The client request was denied due to insufficient permissions.</DD>
     *   <DT>{@link InvalidTopicSelectorException InvalidTopicSelectorException}</DT>
     *   <DD>The call attempted to specify a topic using an invalid topic
     *     selector.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param sessionId  specifies the ID of the target session
     * @param topicSelector  the topic selector expression matching the topics
     *     the target session will be subscribed to and any topic
     *     specifications
     * @param reason  the reason for this subscription (this will be published as a
     *     session event)
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     *
     * @throws IllegalArgumentException If the topic selector expression is
     *     invalid
     * @throws NullPointerException If {@code topicSelector} is {@code null}
     */
    CompletableFuture<?> subscribe(SessionId sessionId, String topicSelector, String reason)
        throws IllegalArgumentException;

    /**
     * Subscribes a session to selected topics.
     * <P>
     * This method is equivalent to calling {@link #subscribe(SessionId, TopicSelector, String)}
     * with an empty string as the reason.
     * </P>
     *
     * @param sessionId  specifies the ID of the target session
     * @param topicSelector  the {@link TopicSelector} matching the topics the
     *     target session will be subscribed to and any topic specifications
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    default CompletableFuture<?> subscribe(SessionId sessionId, TopicSelector topicSelector) {
        // Passing the TopicSelector through keeps the call on the TopicSelector overload; the
        // selector is not turned into an expression here. The default reason is the same empty
        // string as in the String form, so both forms report the same reason for the same request.
        // An implementation only has to provide the three-argument methods to get both
        // two-argument forms.
        return subscribe(sessionId, topicSelector, "");
    }

    /**
     * Subscribes a session to selected topics.
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>The client request was denied due to insufficient permissions.</DD>
     *   <DT>{@link InvalidTopicSelectorException InvalidTopicSelectorException}</DT>
     *   <DD>The call attempted to specify a topic using an invalid topic
     *     selector.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param sessionId  specifies the ID of the target session
     * @param topicSelector  the {@link TopicSelector} matching the topics the
     *     target session will be subscribed to and any topic specifications
     * @param reason  the reason for this subscription (this will be published as a
     *     session event)
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    CompletableFuture<?> subscribe(SessionId sessionId, TopicSelector topicSelector, String reason);

    /**
     * Unsubscribes a session from selected topics.
     * <P>
     * This method is equivalent to calling {@link #unsubscribe(SessionId, String, String)}
     * with an empty string as the reason.
     * </P>
     *
     * @param sessionId  specifies the ID of the target session
     * @param topicSelector  the topic selector expression matching the topics
     *     the target session will be unsubscribed from
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    default CompletableFuture<?> unsubscribe(SessionId sessionId, String topicSelector) {
        // Same defaulting as subscribe: the reason becomes an empty string and the future is
        // returned unchanged, so its completion and its errors are exactly those of the
        // three-argument call. This does not delegate to unsubscribeAllScopes, which is the
        // separate call for removal across topic specification scopes.
        return unsubscribe(sessionId, topicSelector, "");
    }

    /**
     * Unsubscribes a session from selected topics.
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>The client request was denied due to insufficient permissions.</DD>
     *   <DT>{@link InvalidTopicSelectorException InvalidTopicSelectorException}</DT>
     *   <DD>The call attempted to specify a topic using an invalid topic
     *     selector.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param sessionId  specifies the ID of the target session
     * @param topicSelector  the topic selector expression matching the topics
     *     the target session will be unsubscribed from
     * @param reason  the reason for this unsubscription (this will be published
     *     as a session event)
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     *
     * @throws IllegalArgumentException If the topic selector expression is
     *     invalid
     * @throws NullPointerException If {@code topicSelector} is {@code null}
     */
    CompletableFuture<?> unsubscribe(SessionId sessionId, String topicSelector, String reason)
        throws IllegalArgumentException;

    /**
     * Unsubscribes a session from selected topics.
     * <P>
     * This method is equivalent to calling {@link #unsubscribe(SessionId, TopicSelector, String)}
     * with an empty string as the reason.
     * </P>
     *
     * @param sessionId  specifies the ID of the target session
     * @param topicSelector  the {@link TopicSelector} matching the topics the
     *     target session will be unsubscribed from
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    default CompletableFuture<?> unsubscribe(SessionId sessionId, TopicSelector topicSelector) {
        // The TopicSelector counterpart of the unsubscribe default above. Nothing is validated
        // here, so a null selector is handed straight to the three-argument form, and what happens
        // then depends on that implementation.
        return unsubscribe(sessionId, topicSelector, "");
    }

    /**
     * Unsubscribes a session from selected topics.
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>The client request was denied due to insufficient permissions.</DD>
     *   <DT>{@link InvalidTopicSelectorException InvalidTopicSelectorException}</DT>
     *   <DD>The call attempted to specify a topic using an invalid topic
     *     selector.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param sessionId  specifies the ID of the target session
     * @param topicSelector  the {@link TopicSelector} matching the topics the
     *     target session will be unsubscribed from
     * @param reason  the reason for this unsubscription (this will be published
     *     as a session event)
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    CompletableFuture<?> unsubscribe(SessionId sessionId, TopicSelector topicSelector, String reason);

    /**
     * Subscribes sessions, matched using the given session filter, to selected
     * topics.
     * <P>
     * This method is equivalent to calling {@link #subscribeByFilter(String, String, String)}
     * with an empty string as the reason.
     * </P>
     *
     * @param sessionFilter  selects the target set of sessions
     * @param topicSelector  the topic selector expression matching the topics
     *     the target session will be subscribed to and any topic
     *     specifications
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    default CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(
            String sessionFilter, String topicSelector) {
        // The future is returned as is, so numberSelected on its result is whatever the
        // three-argument form reports; no counting or filtering of sessions happens here. The
        // session filter is passed through unchanged. Per the javadoc, the three-argument form
        // throws IllegalArgumentException for an invalid filter or selector, and that exception
        // reaches the caller of this method directly.
        return subscribeByFilter(sessionFilter, topicSelector, "");
    }

    /**
     * Subscribes sessions, matched using the given session filter, to selected
     * topics.
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>The client request was denied due to insufficient permissions.</DD>
     *   <DT>{@link InvalidTopicSelectorException InvalidTopicSelectorException}</DT>
     *   <DD>The call attempted to specify a topic using an invalid topic
     *     selector.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param sessionFilter  selects the target set of sessions
     * @param topicSelector  the topic selector expression matching the topics
     *     the target session will be subscribed to and any topic
     *     specifications
     * @param reason  the reason for this subscription (this will be published as a
     *     session event)
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     *
     * @throws IllegalArgumentException If the session filter or topic selector
     *     expression is invalid
     * @throws NullPointerException If {@code topicSelector} is {@code null}
     */
    CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(
        String sessionFilter, String topicSelector, String reason) throws IllegalArgumentException;

    /**
     * Subscribes sessions, matched using the given session filter, to selected
     * topics.
     * <P>
     * This method is equivalent to calling {@link #subscribeByFilter(String, TopicSelector, String) }
     * with an empty string as the reason.
     * </P>
     *
     * @param sessionFilter  selects the target set of sessions
     * @param topicSelector  the {@link TopicSelector} matching the topics the
     *     target session will be subscribed to and any topic specifications
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    default CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(
            String sessionFilter, TopicSelector topicSelector) {
        // Filter-based subscribe with a TopicSelector. As with the other defaults, the only thing
        // added is the empty reason. The result type is the same SubscriptionByFilterResult as the
        // String form, so callers can handle both overloads alike.
        return subscribeByFilter(sessionFilter, topicSelector, "");
    }

    /**
     * Subscribes sessions, matched using the given session filter, to selected
     * topics.
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>The client request was denied due to insufficient permissions.</DD>
     *   <DT>{@link InvalidTopicSelectorException InvalidTopicSelectorException}</DT>
     *   <DD>The call attempted to specify a topic using an invalid topic
     *     selector.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param sessionFilter  selects the target set of sessions
     * @param topicSelector  the {@link TopicSelector} matching the topics the
     *     target session will be subscribed to and any topic specifications
     * @param reason  the reason for this subscription (this will be published as a
     *     session event)
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(
        String sessionFilter, TopicSelector topicSelector, String reason);

    /**
     * Unsubscribes sessions, matched by the given session filter, from
     * selected topics.
     * <P>
     * This method is equivalent to calling {@link #unsubscribeByFilter(String, String, String)}
     * with an empty string as the reason.
     * </P>
     *
     * @param sessionFilter  selects the target set of sessions
     * @param topicSelector  the topic selector expression matching the topics
     *     the target session will be unsubscribed from
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    default CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(
            String sessionFilter, String topicSelector) {
        // Filter-based unsubscribe with a selector expression. The empty reason matches every
        // other default in this interface, so a session event for an unsubscription made without a
        // reason looks the same whichever overload was used.
        return unsubscribeByFilter(sessionFilter, topicSelector, "");
    }

    /**
     * Unsubscribes sessions, matched by the given session filter, from
     * selected topics.
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>The client request was denied due to insufficient permissions.</DD>
     *   <DT>{@link InvalidTopicSelectorException InvalidTopicSelectorException}</DT>
     *   <DD>The call attempted to specify a topic using an invalid topic
     *     selector.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param sessionFilter  selects the target set of sessions
     * @param topicSelector  the topic selector expression matching the topics
     *     the target session will be unsubscribed from
     * @param reason  the reason for this unsubscription (this will be
     *     published as a session event)
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     *
     * @throws IllegalArgumentException If the session filter or topic selector
     *     expression is invalid
     * @throws NullPointerException If {@code topicSelector} is {@code null}
     */
    CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(
        String sessionFilter, String topicSelector, String reason) throws IllegalArgumentException;

    /**
     * Unsubscribes sessions, matched by the given session filter, from
     * selected topics.
     * <P>
     * This method is equivalent to calling {@link #unsubscribeByFilter(String, TopicSelector, String) }
     * with an empty string as the reason.
     * </P>
     *
     * @param sessionFilter  selects the target set of sessions
     * @param topicSelector  the {@link TopicSelector} matching the topics the
     *     target session will be unsubscribed from
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    default CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(
        String sessionFilter, TopicSelector topicSelector) {
        // TopicSelector form of the filter-based unsubscribe. It differs from
        // unsubscribeAllScopesByFilter, which has no reason parameter and no default method, so
        // callers wanting all scopes must call that method explicitly.
        return unsubscribeByFilter(sessionFilter, topicSelector, "");
    }

    /**
     * Unsubscribes sessions, matched by the given session filter, from
     * selected topics.
     * <P>
     * The result will be completed with an error type, as follows.
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>The client request was denied due to insufficient permissions.</DD>
     *   <DT>{@link InvalidTopicSelectorException InvalidTopicSelectorException}</DT>
     *   <DD>The call attempted to specify a topic using an invalid topic
     *     selector.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param sessionFilter  selects the target set of sessions
     * @param topicSelector  the {@link TopicSelector} matching the topics the
     *     target session will be unsubscribed from
     * @param reason  the reason for this unsubscription (this will be
     *     published as a session event)
     * @return a {@code CompletableFuture} that is completed with the results
     *     of this operation
     */
    CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(
        String sessionFilter, TopicSelector topicSelector, String reason);

    /**
     * Unsubscribes a session from selected topics (including topic specification scopes).
     * <P>
     * If, on unsubscribe, a topic selection has multiple topic specification
     * scopes, one for a subscriber and one for the service that created the topic,
     * it will be explicitly unsubscribed from the subscriber scope. The topic will
     * still remain selected due the topic selection belonging to the service.
     * </P>
     * <P>
     * Once a topic is unselected by the subscriber, even though it remains
     * selected by a service, the client may choose to subscribe to that same topic
     * in any scope. This would result in a completely new subscription and the
     * topic would be selected again once any specified service re-selects the
     * topic.
     * </P>
     * <P>
     * A result will be completed with an error type, as follows:
     * </P>
     * <DL>
     *   <DT>{@link InvalidTopicSelectorException InvalidTopicSelectorException}</DT>
     *   <DD>The call attempted to specify a topic using an invalid topic
     *     selector.</DD>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>The client request was denied due to insufficient permissions for one or more topics.
     *   In this case no topics will have been unsubscribed.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>The result completed with an unexpected error.</DD>
     *   <DT>{@link VersionMismatchException VersionMismatchException}</DT>
     *   <DD>If the client is not yet connected to a server.</DD>
     * </DL>
     *
     * @param sessionId  specifies the ID of the target session
     * @param topicSelector  the topic selector expression matching the topics
     * @return  a {@code CompletableFuture} that is completed with the results
     *          of this operation
     *
     * @throws IllegalArgumentException If the topic selector expression is
     *     invalid
     * @throws NullPointerException If {@code topicSelector} is {@code null}
     */
    CompletableFuture<?> unsubscribeAllScopes(SessionId sessionId, String topicSelector)
        throws IllegalArgumentException;

    /**
     * Unsubscribes a session from selected topics (including topic specification scopes).
     * <P>
     * Unsubscribe a session from the topics specified by the topic selector.
     * See {@link #unsubscribeAllScopes(SessionId, String)}.
     * </P>
     *
     * @param sessionId  specifies the ID of the target session
     * @param topicSelector  the {@link TopicSelector} matching the topics
     * @return a {@code CompletableFuture} that is completed with the results
     *         of this operation
     */
    CompletableFuture<?> unsubscribeAllScopes(SessionId sessionId, TopicSelector topicSelector);

    /**
     * Unsubscribes sessions matched by the given session filter from
     * selected topics (including topic specification scopes).
     * <P>
     * Each session matching the session filter is unsubscribed as by
     * {@link #unsubscribeAllScopes(SessionId, String)}.
     * </P>
     *
     * @param sessionFilter  selects the target set of sessions
     * @param topicSelector  the topic selector expression matching the topics
     * @return  a {@code CompletableFuture} that is completed with the results
     *     of this operation
     *
     * @throws IllegalArgumentException If the session filter or topic selector
     *     expression is invalid
     * @throws NullPointerException If {@code topicSelector} is {@code null}
     */
    CompletableFuture<SubscriptionByFilterResult> unsubscribeAllScopesByFilter(
        String sessionFilter, String topicSelector) throws IllegalArgumentException;

    /**
     * Unsubscribes sessions matched by the given session filter from selected
     * topics (including topic specification scopes).
     * <P>
     * Each session matching the session filter is unsubscribed as by
     * {@link #unsubscribeAllScopes(SessionId, String)}.
     * </P>
     *
     * @param sessionFilter  selects the target set of sessions
     * @param topicSelector  the {@link TopicSelector} matching the topics
     * @return a {@code CompletableFuture} that is completed with the results
     *         of this operation
     */
    CompletableFuture<SubscriptionByFilterResult> unsubscribeAllScopesByFilter(String sessionFilter, TopicSelector topicSelector);

    /**
     * Returns a {@link Map} of all the topic selections for a given client session
     * in all scopes. These are all topic selections that have been explicitly
     * subscribed to by the owner of the {@code sessionId}
     * through "exact" subscription mechanisms
     * such as a {@link SubscriptionControl#subscribe(SessionId, String) }
     * subscription, topic addition and subsequent topic subscription,
     * or a {@link SubscriptionControl#subscribe(SessionId, TopicSelector, String)}
     * with a TopicSelector expression that does not contain wildcards.
     *
     * @param sessionId specifies the ID of the target session
     *
     * @return  A {@link CompletableFuture} that completes to a
     *          {@link Map} keyed by topic path of all the topic selections for
     *          the client session. This will only include explicit topic selections.
     */
    CompletableFuture<Map<String, List<TopicSelection>>> getTopicSelections(SessionId sessionId);

    /**
     * A result type for operations that subscribe or unsubscribe a
     * set of sessions.
     */
    interface SubscriptionByFilterResult {

        /**
         * Returns the number of sessions selected.
         *
         * @return number of sessions selected
         */
        int numberSelected();

    }

}
