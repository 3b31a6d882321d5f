/*
 * Lets a control session subscribe or unsubscribe another client session to topics chosen by a
 * selector, and register routing subscription handlers for a topic path. String selector
 * expressions are parsed into TopicSelector objects first. Plain SubscriptionCallback overloads
 * are redirected to the context-callback forms with a shared adapter. Both subscribe and
 * unsubscribe end in dispatchRequest, and they differ there only in the service reference passed.
 * A response from the service becomes onComplete and a failure becomes onDiscard on the caller's
 * callback, with the caller's context.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.RoutingSubscriptionHandlerRegistration;
import com.dortaria.diffusion.client.internal.services.RoutingSubscriptionHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

/**
 * Implementation of {@link SubscriptionControl}.
 */
public final class SubscriptionControlImpl extends AbstractFeature implements SubscriptionControl {

    /**
     * Turns string topic expressions into selectors for the String overloads.
     */
    private final TopicSelectorParser topicSelectorParser;
    private final RoutingSubscriptionHandlerRegistration handlerRegistration;
    /**
     * Both services take the same SubscriptionRequest and answer with no value; which one is
     * handed to dispatchRequest decides subscribe versus unsubscribe.
     */
    private final ServiceReference<SubscriptionRequest, Void> subscriber;
    private final ServiceReference<SubscriptionRequest, Void> unsubscriber;

    /**
     * Constructor.
     *
     * @param session The session
     * @param internalSession The internal session
     * @param topicSelectorParser The parser for topic selector expressions
     * @param handlerRegistration The routing subscription handler registry
     */
    public SubscriptionControlImpl(
            Session session,
            InternalSession internalSession,
            TopicSelectorParser topicSelectorParser,
            RoutingSubscriptionHandlerRegistration handlerRegistration) {
        super(session, internalSession);
        this.topicSelectorParser = topicSelectorParser;
        this.handlerRegistration = handlerRegistration;
        // Looked up once at construction and reused for every request from this instance.
        subscriber = internalSession.getServiceLocator().obtainService(StandardServices.SUBSCRIBE_CONTROL);
        unsubscriber = internalSession.getServiceLocator().obtainService(StandardServices.UNSUBSCRIBE_CONTROL);
    }

    @Override
    public void addRoutingSubscriptionHandler(final String topicPath, RoutingSubscriptionRequest.Handler handler)
        throws IllegalArgumentException, SessionClosedException {

        // Only null is refused; an empty topic path goes on to the registration.
        if (topicPath == null) {
            throw new IllegalArgumentException("Null topic path");
        }

        if (handler == null) {
            throw new IllegalArgumentException("Null routing subscription handler");
        }

        // Check session not closed
        getInternalSession().checkNotClosed();

        // Registration happens after the session check, so a check that throws leaves nothing
        // registered.
        handlerRegistration.registerRoutingSubscriptionHandler(topicPath, handler);
    }

    @Override
    public void subscribe(SessionId client, String topics, SubscriptionCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        // Checked before parsing so a null expression is refused with this message instead of
        // reaching the parser.
        if (topics == null) {
            throw new IllegalArgumentException("Null topics expression");
        }

        // Parsing runs before the callback and session checks in the overload called next, so any
        // parser error surfaces before those checks.
        subscribe(client, topicSelectorParser.parse(topics), callback);
    }

    @Override
    public void subscribe(SessionId client, TopicSelector topics, SubscriptionCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        // Checked here because the plain callback becomes the context value below, and the generic
        // overload checks only the adapter it receives as its callback, never the context.
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        // The plain callback is passed as the context value, paired with the shared
        // SubscriptionCallback adapter constant.
        subscribe(client, topics, callback,
                RoutingSubscriptionHandlerRegistrationImpl.SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void subscribe(SessionId client, String topics, C context, SubscriptionContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {

        if (topics == null) {
            throw new IllegalArgumentException("Null topics expression");
        }

        subscribe(client, topicSelectorParser.parse(topics), context, callback);
    }

    @Override
    public <C> void subscribe(SessionId client, TopicSelector topics, final C context,
            final SubscriptionContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        if (callback == null) {
            throw new IllegalArgumentException("Null subscription callback");
        }

        // Check session not closed
        getInternalSession().checkNotClosed();

        // The session check above runs before dispatchRequest validates the session id and
        // selector. The callback captures context and callback, mapping a response to onComplete
        // and a failure to onDiscard.
        dispatchRequest(client, topics, subscriber, new ReferenceCallback<Void>() {

            @Override
            public void onResponse(Void response) {
                callback.onComplete(context);
            }

            @Override
            public void onFailure() {
                callback.onDiscard(context);
            }
        });
    }

    @Override
    public void unsubscribe(SessionId client, String topics, SubscriptionCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        if (topics == null) {
            throw new IllegalArgumentException("Null topics expression");
        }

        unsubscribe(client, topicSelectorParser.parse(topics), callback);
    }

    @Override
    public void unsubscribe(SessionId client, TopicSelector topics, SubscriptionCallback callback)
            throws IllegalArgumentException, SessionClosedException {

        // Same reason as in subscribe: the callback turns into the context value, which the
        // generic overload does not check.
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        unsubscribe(client, topics, callback,
                RoutingSubscriptionHandlerRegistrationImpl.SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void unsubscribe(SessionId client, String topics, C context, SubscriptionContextCallback<C> callback)
            throws IllegalArgumentException, SessionClosedException {

        if (topics == null) {
            throw new IllegalArgumentException("Null topics expression");
        }

        unsubscribe(client, topicSelectorParser.parse(topics), context, callback);
    }

    @Override
    public <C> void unsubscribe(
            SessionId client, TopicSelector topics, final C context,
            final SubscriptionContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        // Check session not closed
        getInternalSession().checkNotClosed();

        // Identical to subscribe except that the unsubscribe service reference is used.
        dispatchRequest(client, topics, unsubscriber, new ReferenceCallback<Void>() {

            @Override
            public void onResponse(Void response) {
                callback.onComplete(context);
            }

            @Override
            public void onFailure() {
                callback.onDiscard(context);
            }
        });
    }

    private void dispatchRequest(
            SessionId sessionId, TopicSelector selector, ServiceReference<SubscriptionRequest, Void> service,
            ReferenceCallback<Void> callback) {

        // The session id and selector checks live here so both services share them; they run after
        // the caller's session check and before any request is built.
        if (sessionId == null) {
            throw new IllegalArgumentException("Null session id");
        }

        if (selector == null) {
            throw new IllegalArgumentException("Null topic selector");
        }

        // One request per call; the selector is sent as given, with no local check that it matches
        // any topic.
        service.sendCommand(new SubscriptionRequest(sessionId, selector), callback);
    }
}
