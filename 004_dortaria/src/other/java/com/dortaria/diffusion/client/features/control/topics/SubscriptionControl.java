package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.features.TopicTreeHandler;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A feature that allows application code to subscribe and unsubscribe
 * to paths or path selectors for a specific session.
 *
 */
public interface SubscriptionControl extends Feature {

    /**
     * Add a routing subscription handler for a subscription path / selector.
     *
     * <p>Subscriptions for topics matching this path/selector will be routed to this handler</p>
     *
     * @param selector A path or selector for topics that this selector applies to
     * @param handler A handler instance to deal with routing resolution
     *
     * @throws IllegalArgumentException Thrown if selector did not validate against Diffusion rules
     * @throws SessionClosedException Thrown if registering this handler made the session unusable for subsequent
     *                                operations
     */
    void addRoutingSubscriptionHandler(String selector, RoutingSubscriptionRequest.Handler handler)
            throws IllegalArgumentException, SessionClosedException;


    /**
     * Subscribe a particular session to a topic path.
     *
     * @param sessionId The session to subscribe
     * @param topicPath The topic path to subscribe to
     * @param callback Callback for operation.
     * @throws IllegalArgumentException If the supplied data fails validation
     * @throws SessionClosedException If the session is no longer active
     */
    void subscribe(
        final SessionId sessionId,
        final String topicPath,
        final SubscriptionCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Subscribe a particular session to a topic path.
     *
     * @param sessionId The session to subscribe
     * @param topicSelector The topic selector to subscribe to
     * @param callback Callback for operation.
     * @throws IllegalArgumentException If the supplied data fails validation
     * @throws SessionClosedException If the session is no longer active
     */
    void subscribe(
        final SessionId sessionId,
        final TopicSelector topicSelector,
        final SubscriptionCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Subscribe a particular session to a topic path, including a context.
     *
     * @param <C> The context type
     * @param sessionId The session to subscribe
     * @param topicPath The topic path to subscribe to
     * @param context The context to be fed to the callback
     * @param callback Callback for operation that includes the context
     * @throws IllegalArgumentException If the supplied data fails validation
     * @throws SessionClosedException If the session is no longer active
     */
    <C> void subscribe(
        final SessionId sessionId,
        final String topicPath,
        final C context,
        final SubscriptionContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Subscribe a particular session to a topic path, including a context.
     *
     * @param <C> The context type
     * @param sessionId The session to subscribe
     * @param topicSelector The topic selector to subscribe to
     * @param context The context to be fed to the callback
     * @param callback Callback for operation that includes the context
     * @throws IllegalArgumentException If the supplied data fails validation
     * @throws SessionClosedException If the session is no longer active
     */
    <C> void subscribe(
        final SessionId sessionId,
        final TopicSelector topicSelector,
        final C context,
        final SubscriptionContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Unsubscribe a particular session from a topic path.
     *
     * @param sessionId The session to unsubscribe
     * @param topicPath The topic path to unsubscribe from
     * @param callback Callback for operation.
     * @throws IllegalArgumentException If the supplied data fails validation
     * @throws SessionClosedException If the session is no longer active
     */
    void unsubscribe(
        final SessionId sessionId,
        final String topicPath,
        final SubscriptionCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Unsubscribe a particular session from a topic path.
     *
     * @param sessionId The session to unsubscribe
     * @param topicSelector The topic selector to unsubscribe from
     * @param callback Callback for operation.
     * @throws IllegalArgumentException If the supplied data fails validation
     * @throws SessionClosedException If the session is no longer active
     */
    void unsubscribe(
        final SessionId sessionId,
        final TopicSelector topicSelector,
        final SubscriptionCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Unsubscribe a particular session from a topic path, including a context
     * for the result.
     *
     * @param <C> Type of context
     * @param sessionId The session to unsubscribe
     * @param topicPath The topic path to unsubscribe from
     * @param context The context to be fed to the callback
     * @param callback Callback for operation that includes the context.
     * @throws IllegalArgumentException If the supplied data fails validation
     * @throws SessionClosedException If the session is no longer active
     */
    <C> void unsubscribe(
        final SessionId sessionId,
        final String topicPath,
        final C context,
        final SubscriptionContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Unsubscribe a particular session from a topic path, including a context
     * for the result.
     *
     * @param <C> Type of context
     * @param sessionId The session to unsubscribe
     * @param topicSelector The topic selector to unsubscribe from
     * @param context The context to be fed to the callback
     * @param callback Callback for operation that includes the context.
     * @throws IllegalArgumentException If the supplied data fails validation
     * @throws SessionClosedException If the session is no longer active
     */
    <C> void unsubscribe(
        final SessionId sessionId,
        final TopicSelector topicSelector,
        final C context,
        final SubscriptionContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Selects clients, which match the provider filter and subscribes them all to the selected topic.
     *
     * @param filter Server-side filter
     * @param topicPath Path to subscribe
     * @param callback Callback for subscription control operation
     * @throws IllegalArgumentException if provided data fails validation
     * @throws SessionClosedException if feature no longer has underlying session
     */
    void subscribeByFilter(
        String filter,
        String topicPath,
        SubscriptionByFilterCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Selects clients, which match the provider filter and subscribes them all to the selected topics.
     *
     * @param filter Server-side filter
     * @param topicSelector TopicSelector to subscribe
     * @param callback Callback for subscription control operation
     * @throws IllegalArgumentException if provided data fails validation
     * @throws SessionClosedException if feature no longer has underlying session
     */
    void subscribeByFilter(
            String filter,
            TopicSelector topicSelector,
            SubscriptionByFilterCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Selects clients, which match the provider filter and subscribes them all to the selected topic.
     *
     * @param filter Server-side filter
     * @param topicPath Path to subscribe
     * @param context Context that will be preserved and passed to callback
     * @param callback Callback for subscription control operation
     * @param <C> Type of context
     * @throws IllegalArgumentException if provided data fails validation
     * @throws SessionClosedException if feature no longer has underlying session
     */
    <C> void subscribeByFilter(
        String filter,
        String topicPath,
        C context,
        SubscriptionByFilterContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Selects clients, which match the provider filter and subscribes them all to the selected topics.
     *
     * @param filter Server-side filter
     * @param topicSelector TopicSelector to subscribe
     * @param context Context that will be preserved and passed to callback
     * @param callback Callback for subscription control operation
     * @param <C> Type of context
     * @throws IllegalArgumentException if provided data fails validation
     * @throws SessionClosedException if feature no longer has underlying session
     */
    <C> void subscribeByFilter(
            String filter,
            TopicSelector topicSelector,
            C context,
            SubscriptionByFilterContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Selects clients, which match the provider filter and unsubscribes them all from the selected topic.
     *
     * @param filter Server-side filter
     * @param topicPath Path to unsubscribe
     * @param callback Callback for subscription control operation
     * @throws IllegalArgumentException if provided data fails validation
     * @throws SessionClosedException if feature no longer has underlying session
     */
    void unsubscribeByFilter(
            String filter,
            String topicPath,
            SubscriptionByFilterCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Selects clients, which match the provider filter and unsubscribes them all from the selected topics.
     *
     * @param filter Server-side filter
     * @param topicSelector TopicSelector to unsubscribe
     * @param callback Callback for subscription control operation
     * @throws IllegalArgumentException if provided data fails validation
     * @throws SessionClosedException if feature no longer has underlying session
     */
    void unsubscribeByFilter(
            String filter,
            TopicSelector topicSelector,
            SubscriptionByFilterCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Selects clients, which match the provider filter and unsubscribes them all from the selected topic.
     *
     * @param filter Server-side filter
     * @param topicPath Path to unsubscribe
     * @param context Context that will be preserved and passed to callback
     * @param callback Callback for subscription control operation
     * @param <C> Type of context
     * @throws IllegalArgumentException if provided data fails validation
     * @throws SessionClosedException if feature no longer has underlying session
     */
    <C> void unsubscribeByFilter(
        String filter,
        String topicPath,
        C context,
        SubscriptionByFilterContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Selects clients, which match the provider filter and unsubscribes them all from the selected topics.
     *
     * @param filter Server-side filter
     * @param topicSelector TopicSelector to unsubscribe
     * @param context Context that will be preserved and passed to callback
     * @param callback Callback for subscription control operation
     * @param <C> Type of context
     * @throws IllegalArgumentException if provided data fails validation
     * @throws SessionClosedException if feature no longer has underlying session
     */
    <C> void unsubscribeByFilter(
            String filter,
            TopicSelector topicSelector,
            C context,
            SubscriptionByFilterContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Callback invoked with success and failure information of subscription operation with context.
     *
     * @param <C> Type of context
     */
    interface SubscriptionContextCallback<C> extends com.dortaria.diffusion.client.features.ContextCallback<C> {

        /**
         * Method is invoked when subscription is added (or removed).
         *
         * @param context Context that was provided when subscription has been made
         */
        void onComplete(C context);

        /**
         * The default implementation of SubscriptionContextCallback.
         *
         * @param <C> Type of context
         */
        class Default<C> extends com.dortaria.diffusion.client.features.ContextCallback.Default<C>
            implements SubscriptionContextCallback<C> {

            /**
             * This logger is keyed by this default class and kept apart from the context-free
             * SubscriptionCallback.Default.
             */
            private static final Logger LOG = LoggerFactory.getLogger(SubscriptionContextCallback.Default.class);

            /**
             * Used for both subscribe and unsubscribe, so the message covers both. It only logs.
             */
            @Override
            public void onComplete(C context) {
                // The context is printed through its toString, and a null context shows as "null".
                LOG.debug("{} - Subscription/Unsubscription complete, context={}", this, context);
            }
        }
    }

    /**
     * Routing subscription request. Is passed to handling routing subscriptions.
     */
    interface RoutingSubscriptionRequest {

        /**
         * Get the session ID associated with this request.
         */
        SessionId getSessionId();

        /**
         * Get topic path associated with this request.
         */
        String getTopicPath();

        /**
         * Defer decision.
         *
         * <p>Once deferred, the handler can move onto another subscription request.</p>
         *
         * @throws SessionClosedException Thrown if deference made the session unusable for subsequent operations
         */
        void defer() throws SessionClosedException;

        /**
         * Explicitly route the subscription request to a topic path.
         *
         * @param topicPath The topic path to apply the subscription to.
         * @param callback Callback for operation.
         * @throws SessionClosedException Thrown if deference made the session unusable for subsequent operations
         */
        void route(String topicPath, SubscriptionCallback callback) throws SessionClosedException;

        /**
         * Explicitly route the subscription request to a topic path, with a
         * context to associate this action with.
         *
         * @param <C> The context type
         * @param topicPath The topic path to apply the subscription to.
         * @param context The context to supply to the callback
         * @param callback Callback for operation.
         * @throws SessionClosedException Thrown if deference made the session unusable for subsequent operations
         */
        <C> void route(
            String topicPath,
            C context,
            SubscriptionContextCallback<C> callback) throws SessionClosedException;

        /**
         * Handler interface for routing subscriptions
         */
        interface Handler extends TopicTreeHandler {

            /**
             * Callback invoked before a subscription is made to a topic.
             * Clients should call the operations on {@link RoutingSubscriptionRequest}
             * to decide how the subscription is handled.
             *
             * @param request - Subscription request
             */
            void onSubscriptionRequest(RoutingSubscriptionRequest request);

            /**
             * The default implementation of Handler.
             */
            abstract class Default extends TopicTreeHandler.Default implements Handler {

            }
        }
    }

    /**
     * Callback invoked with success and failure information for subscription
     * operation without context. Presumes that the subscription operation
     * is easily traceable (ie no context is required to determine the
     * subscription between callback and method invocation).
     */
    interface SubscriptionCallback extends com.dortaria.diffusion.client.features.Callback {

        /**
         * Method is invoked when subscription is added (or removed).
         */
        void onComplete();

        /**
         * The default implementation of SubscriptionCallback.
         */
        class Default extends com.dortaria.diffusion.client.features.Callback.Default
            implements SubscriptionCallback {

            /**
             * This logger category is separate from the context variant above.
             */
            private static final Logger LOG = LoggerFactory.getLogger(SubscriptionCallback.Default.class);

            /**
             * This default only logs. Override it to act on completion.
             */
            @Override
            public void onComplete() {
                // There is no context, so the callback's toString is the only identifier in the
                // log line.
                LOG.debug("{} - Subscription/Unsubscription complete", this);
            }
        }
    }

    /**
     * Callback invoked with either success or failure information for a subscription by filter operation.
     */
    interface SubscriptionByFilterCallback extends Callback {

        /**
         * Callback when a subscription operation has succeeded.
         *
         * @param numberSelected - Number of clients that filter has selected
         */
        void onComplete(int numberSelected);

        /**
         * Callback when a subscription operation has been rejected.
         *
         * @param errors - Errors that explain rejection.
         */
		    void onRejected(Collection<ErrorReport> errors);

		    /**
		 * Default implementation for SubscriptionByFilterCallback.
		 */
			class Default extends Callback.Default implements SubscriptionByFilterCallback {

				/**
				 * Logger for filter-based results without context, tunable apart from the
				 * single-session callbacks.
				 */
				private static final Logger LOG = LoggerFactory.getLogger(SubscriptionByFilterCallback.Default.class);

				/**
				 * numberSelected is passed through to the log unchanged. A count of zero still
				 * arrives through this method, not through onRejected.
				 */
				@Override
				public void onComplete(int numberSelected) {
					// Logged at debug, so completions stay silent unless that level is enabled.
					LOG.debug("{} - Subscription/Unsubscription complete : {} clients selected", this, numberSelected);
				}

				/**
				 * Rejections are logged at error level, above the debug level used for
				 * completions, so they still show when completions are hidden.
				 */
				@Override
				public void onRejected(Collection<ErrorReport> errors) {
					// The error reports are printed through the collection's toString.
					LOG.error("{} - Subscription/Unsubscription rejected : {}", this, errors);
				}
			}
		}

    /**
     * Callback invoked with either success or failure information for a subscription by filter operation,
     * with context.
     *
     * @param <C> Type of context
     */
    interface SubscriptionByFilterContextCallback<C> extends ContextCallback<C> {

        /**
         * Callback when a subscription operation has succeeded.
         *
         * @param context - Context that was provided when subscription has been made
         * @param numberSelected - Number of clients that filter has selected
         */
        void onComplete(C context, int numberSelected);

        /**
         * Callback when a subscription operation has been rejected.
         *
         * @param context - Context that was provided when subscription has been made
         * @param errors - Errors that explain rejection.
         */
        void onRejected(C context, Collection<ErrorReport> errors);

        /**
         * Default implementation for SubscriptionByFilterContextCallback.
         */
        class Default<C> extends ContextCallback.Default<C> implements SubscriptionByFilterContextCallback<C> {

            /**
             * This logger is separate from the context-free filter callback, so each can be tuned
             * on its own.
             */
            private static final Logger LOG = LoggerFactory.getLogger(SubscriptionByFilterContextCallback.Default.class);

            /**
             * The selected count and the context are logged as supplied. Nothing else happens on
             * completion.
             */
            @Override
            public void onComplete(C context, int numberSelected) {
                // Debug level, matching the other completion logs in this interface.
                LOG.debug("{} - Subscription/Unsubscription complete : {} clients selected, Context={}",
                    this, numberSelected, context);
            }

            /**
             * Error level, as for the context-free filter callback, so a rejection is visible when
             * completions are not.
             */
            @Override
            public void onRejected(C context, Collection<ErrorReport> errors) {
                // The context is printed after the errors, so rejections of several requests can
                // be told apart in the log.
                LOG.error("{} - Subscription/Unsubscription rejected : {}, Context={}", this, errors, context);
            }
        }
    }
}
