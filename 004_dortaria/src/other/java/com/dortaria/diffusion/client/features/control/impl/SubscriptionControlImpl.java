/*
 * Sends subscribe and unsubscribe requests on behalf of other client sessions, and filter-based
 * subscribe and unsubscribe requests, through four command services fetched from the session's
 * service locator once at construction. Each String overload parses the topics into a selector and
 * delegates to its TopicSelector overload. Each no-context overload passes the caller's callback
 * as the context, paired with a shared adapter that forwards to it. The context overloads do the
 * work: they check the callback, call internalSession(), send the command, and map the response or
 * failure onto the callback. Routing handler registration is handed straight to the injected
 * registration object.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.ErrorReasonUtilities;
import com.dortaria.diffusion.client.internal.services.RoutingSubscriptionHandlerRegistration;
import com.dortaria.diffusion.client.internal.services.RoutingSubscriptionHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSubscribeRequest;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterSubscribeResult;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterUnsubscribeRequest;
import com.dortaria.diffusion.command.commands.control.client.ClientFilterUnsubscribeResult;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.Collection;

/**
 * Implementation of the subscription control feature.
 *
 */
public final class SubscriptionControlImpl extends AbstractFeature
        implements SubscriptionControl {

    /**
     * Registration object that addRoutingSubscriptionHandler delegates to; nothing else here uses
     * it.
     */
    private final RoutingSubscriptionHandlerRegistration handlerRegistration;

    /**
     * Shares its request and result types with unsubscriber; the two differ only in the service
     * they were obtained for, and dispatchRequest is given one or the other.
     */
    private final ServiceReference<SubscriptionRequest, Void> subscriber;

    private final ServiceReference<SubscriptionRequest, Void> unsubscriber;

    /**
     * The filter services return a result that carries a success flag, error reports and a
     * selected count, unlike the Void results of the per-session services.
     */
    private final ServiceReference<ClientFilterSubscribeRequest, ClientFilterSubscribeResult>
            filterSubscriber;

    private final ServiceReference<ClientFilterUnsubscribeRequest, ClientFilterUnsubscribeResult>
            filterUnsubscriber;

    /**
     * Turns topic strings into selectors for the String overloads, and selectors into their
     * internal form just before a request is built.
     */
    private final TopicSelectorParser topicSelectorParser;

    /**
     * Stateless and shared by every no-context filter overload. Those overloads pass the user's
     * callback as the context, so onComplete(cb, 3) here becomes cb.onComplete(3).
     */
    private static final SubscriptionByFilterContextCallback<SubscriptionByFilterCallback>
            FILTER_SUBSCRIPTION_CALLBACK_ADAPTER = new FilterContextCallbackAdapter();

    /**
     * Constructor
     */
    public SubscriptionControlImpl(
            Session session,
            InternalSession internalSession,
            TopicSelectorParser topicSelectorParser,
            RoutingSubscriptionHandlerRegistration handlerRegistration) {

        super(session, internalSession);

        this.topicSelectorParser = topicSelectorParser;
        this.handlerRegistration = handlerRegistration;

        // All four services are fetched once and kept in final fields, so each later call reuses
        // the same references.
        subscriber = internalSession.getServiceLocator().obtainService(StandardServices.SUBSCRIBE_CONTROL);
        unsubscriber = internalSession.getServiceLocator().obtainService(StandardServices.UNSUBSCRIBE_CONTROL);
        filterSubscriber = internalSession.getServiceLocator().obtainService(StandardServices.FILTER_SUBSCRIBE);
        filterUnsubscriber =
                internalSession.getServiceLocator().obtainService(StandardServices.FILTER_UNSUBSCRIBE);
    }

    @Override
    public void addRoutingSubscriptionHandler(
            String topicPath,
            RoutingSubscriptionRequest.Handler handler)
            throws IllegalArgumentException, SessionClosedException {

        // The returned session is discarded; the call runs before the null checks and the
        // registration.
        internalSession();

        handlerRegistration
                .registerRoutingSubscriptionHandler(
                        requireNonNull(topicPath, "topicPath is null"),
                        requireNonNull(handler, "handler is null"));
    }

    @Override
    public void subscribe(SessionId client, String topics, SubscriptionCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        // A null topics string fails its null check here, before parsing; the callback is only
        // checked by the delegate after parsing has succeeded.
        subscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
                callback);
    }

    @Override
    public void subscribe(
            SessionId client,
            TopicSelector topics,
            SubscriptionCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        // No-context form: the caller's callback becomes the context, and the adapter from
        // RoutingSubscriptionHandlerRegistrationImpl forwards onComplete and onDiscard to it.
        subscribe(
                client,
                topics,
                requireNonNull(callback, "callback is null"),
                RoutingSubscriptionHandlerRegistrationImpl.SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void subscribe(SessionId client, String topics, C context,
            SubscriptionContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {

        subscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
                context, callback);
    }

    @Override
    public <C> void subscribe(
            SessionId client,
            TopicSelector topics,
            final C context,
            final SubscriptionContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {

        // Checked up front because both response handlers dereference it later on another path; a
        // null context is allowed and is passed back unchanged.
        requireNonNull(callback, "callback is null");
        // Held in a final local so the anonymous callback can reach the session's error handler if
        // the request fails.
        final InternalSession internalSession = internalSession();

        // Null checks on client and selector happen inside dispatchRequest, after the selector has
        // been converted.
        dispatchRequest(client, topicSelectorParser.asInternalSelector(topics), subscriber,
                new ReferenceCallback<Void>() {

                    @Override
                    public void onResponse(Void response) {

                        callback.onComplete(context);
                    }

                    @Override
                    public void onFailure(Throwable reason) {

                        // On failure the error is reported to the session's error handler first,
                        // and only then is the caller told the request was discarded.
                        internalSession.getErrorHandler().notifyError(
                                new SessionErrorImpl(reason.toString(), reason));
                        callback.onDiscard(context);
                    }
                });
    }

    @Override
    public void unsubscribe(SessionId client, String topics, SubscriptionCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        unsubscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
                callback);
    }

    /**
     * Mirrors the subscribe overload of the same shape, using the same context adapter.
     */
    @Override
    public void unsubscribe(
            SessionId client,
            TopicSelector topics,
            SubscriptionCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        unsubscribe(client, topics, requireNonNull(callback, "callback is null"),
                RoutingSubscriptionHandlerRegistrationImpl.SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void unsubscribe(SessionId client, String topics, C context,
            SubscriptionContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {

        unsubscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
                context, callback);
    }

    @Override
    public <C> void unsubscribe(
            SessionId client,
            TopicSelector topics,
            final C context,
            final SubscriptionContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {

        requireNonNull(callback, "callback is null");
        final InternalSession internalSession = internalSession();

        // Identical flow to subscribe except that the unsubscribe service is used.
        dispatchRequest(client, topicSelectorParser.asInternalSelector(topics), unsubscriber,
                new ReferenceCallback<Void>() {

                    @Override
                    public void onResponse(Void response) {

                        callback.onComplete(context);
                    }

                    @Override
                    public void onFailure(Throwable reason) {

                        internalSession.getErrorHandler().notifyError(
                                new SessionErrorImpl(reason.toString(), reason));
                        callback.onDiscard(context);
                    }
                });
    }

    /**
     * Shared by subscribe and unsubscribe. The session ID is cast to InternalSessionId, so any
     * other SessionId implementation causes a ClassCastException.
     */
    private void dispatchRequest(SessionId sessionId, InternalTopicSelector selector,
            ServiceReference<SubscriptionRequest, Void> service,
            ReferenceCallback<Void> callback) {

        service.sendCommand(new SubscriptionRequest(
                (InternalSessionId) requireNonNull(sessionId, "sessionId is null"),
                requireNonNull(selector, "selector is null")),
                callback);
    }

    /**
     * Adapter form: the callback is checked here and passed as the context, and the static adapter
     * is the callback.
     */
    @Override
    public void subscribeByFilter(String filter, String topics,
            SubscriptionByFilterCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        subscribeByFilter(filter, topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
                requireNonNull(callback, "callback is null"), FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public void subscribeByFilter(String filter, TopicSelector topics,
            SubscriptionByFilterCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        subscribeByFilter(filter, topics,
                requireNonNull(callback, "callback is null"), FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void subscribeByFilter(String filter, String topics, C context,
            SubscriptionByFilterContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        subscribeByFilter(filter, topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
                context, callback);
    }

    @Override
    public <C> void subscribeByFilter(String filter, final TopicSelector topics, final C context,
            final SubscriptionByFilterContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        // Order of checks: callback first, then the session call, then filter and topics while the
        // request is being built.
        requireNonNull(callback, "callback is null");
        // The session value is not kept, since the filter callbacks report failures through
        // onError rather than through the session's error handler.
        internalSession();

        ClientFilterSubscribeRequest request =
                new ClientFilterSubscribeRequest(
                        requireNonNull(filter, "filter is null"),
                        topicSelectorParser.asInternalSelector(requireNonNull(topics, "topics is null")));

        filterSubscriber.sendCommand(request, new ReferenceCallback<ClientFilterSubscribeResult>() {

            @Override
            public void onResponse(ClientFilterSubscribeResult response) {
                // A response that arrives but is not successful goes to onRejected with its error
                // reports. A successful one passes the number of sessions selected to onComplete.
                if (!response.isSuccess()) {
                    callback.onRejected(context, response.getErrors());
                } else {
                    callback.onComplete(context, response.getNumberSelected());
                }
            }

            @Override
            public void onFailure(Throwable reason) {
                // A transport failure is converted to an ErrorReason and goes to onError only.
                // Unlike subscribe, nothing is sent to the session error handler.
                callback.onError(context,
                        ErrorReasonUtilities.throwableToErrorReason(reason));
            }
        });
    }

    @Override
    public void unsubscribeByFilter(String filter, String topics,
            SubscriptionByFilterCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        unsubscribeByFilter(filter, topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
                requireNonNull(callback, "callback is null"), FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public void unsubscribeByFilter(String filter, TopicSelector topics,
            SubscriptionByFilterCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        unsubscribeByFilter(filter, topics,
                requireNonNull(callback, "callback is null"), FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void unsubscribeByFilter(String filter, String topics, C context,
            SubscriptionByFilterContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        unsubscribeByFilter(filter, topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
                context, callback);
    }

    /**
     * Same structure as subscribeByFilter, but it builds an unsubscribe request for the filter
     * service.
     */
    @Override
    public <C> void unsubscribeByFilter(String filter, final TopicSelector topics, final C context,
            final SubscriptionByFilterContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {
        requireNonNull(callback, "callback is null");
        internalSession();

        ClientFilterUnsubscribeRequest request =
                new ClientFilterUnsubscribeRequest(
                        requireNonNull(filter, "filter is null"),
                        topicSelectorParser.asInternalSelector(requireNonNull(topics, "topics is null")));

        filterUnsubscriber.sendCommand(request, new ReferenceCallback<ClientFilterUnsubscribeResult>() {

            @Override
            public void onResponse(ClientFilterUnsubscribeResult response) {
                // Success and rejection are handled exactly as in subscribeByFilter.
                if (!response.isSuccess()) {
                    callback.onRejected(context, response.getErrors());
                } else {
                    callback.onComplete(context, response.getNumberSelected());
                }
            }

            @Override
            public void onFailure(Throwable reason) {
                callback.onError(context,
                        ErrorReasonUtilities.throwableToErrorReason(reason));
            }
        });
    }

    /**
     * Adapter for no-context callbacks
     */
    private static class FilterContextCallbackAdapter
            implements SubscriptionByFilterContextCallback<SubscriptionByFilterCallback> {

        /**
         * Holds no state, which is why a single static instance can serve every call.
         */
        FilterContextCallbackAdapter() {
            // No logic on initialisation
        }

        @Override
        public void onError(SubscriptionByFilterCallback context, ErrorReason errorReason) {
            context.onError(errorReason);
        }

        @Override
        public void onComplete(SubscriptionByFilterCallback context, int numberSent) {
            // The selected count from the filter response arrives here as numberSent and is
            // forwarded unchanged.
            context.onComplete(numberSent);
        }

        @Override
        public void onRejected(SubscriptionByFilterCallback context,
                Collection<ErrorReport> errors) {
            context.onRejected(errors);
        }
    }
}
