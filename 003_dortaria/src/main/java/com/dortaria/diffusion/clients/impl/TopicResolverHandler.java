/*
 * Resolves selectors against the current topics through TopicSelectorResolver and hands the result
 * to the caller's callback. For fetch and subscribe, an empty result from a PATH selector counts
 * as missing: an invalid-fetch or invalid-subscription event goes to the server event manager,
 * then the client's missing topic service, if any, is asked about the path. Its response
 * re-resolves the path, and its failure delivers an empty list. Unsubscribe has no missing-topic
 * handling.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicPathSelector;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.events.ClientFetchInvalidEvent;
import com.dortaria.diffusion.publisher.events.ClientSubscriptionInvalidEvent;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link TopicSelectorHandler} implementation that notifies callbacks with
 * the currently resolved topic set, consulting the missing topic service
 * when a path selector does not resolve to a topic.
 *
 */
public class TopicResolverHandler implements TopicSelectorHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TopicResolverHandler.class);

    private final ServerEventManager serverEventManager;
    private final TopicSelectorResolver resolver;

    /**
     * Creates a new class instance.
     *
     * @param serverEventManager ServerEventManager
     * @param resolver TopicSelectorResolver to get current set of topics.
     */
    public TopicResolverHandler(ServerEventManager serverEventManager, TopicSelectorResolver resolver) {
        this.serverEventManager = serverEventManager;
        this.resolver = resolver;
    }

    @Override
    public boolean fetch(
        ClientImpl client,
        InternalTopicSelector topicSelector,
        TopicSelector v4TopicSelector,
        List<String> headerNames,
        Callback fetchCallback) {

        final List<Topic> topicList = resolver.resolve(topicSelector);
        if (isMissing(topicList, topicSelector)) {
            // isMissing is true only for PATH-type selectors, and the cast relies on those being
            // TopicPathSelector instances.
            final TopicPathSelector topicPath = (TopicPathSelector) topicSelector;
            serverEventManager.notify(
                new ClientFetchInvalidEvent(client, topicPath.getPath(), headerNames));
            // With no missing topic service, the empty list is delivered at once; otherwise
            // delivery waits for the service's reply.
            if (!notifyMissingService(client, topicPath, fetchCallback)) {
                fetchCallback.onResolve(topicList);
            }
        }
        else {
            fetchCallback.onResolve(topicList);
        }

        return false;
    }

    @Override
    public boolean subscribe(
        ClientImpl client,
        InternalTopicSelector topicSelector,
        TopicSelector v4TopicSelector,
        Callback subscriptionCallback) {

        final List<Topic> topicList = resolver.resolve(topicSelector);
        if (isMissing(topicList, topicSelector)) {
            final TopicPathSelector topicPath = (TopicPathSelector) topicSelector;
            serverEventManager.notify(new ClientSubscriptionInvalidEvent(client, topicPath.getPath()));
            if (!notifyMissingService(client, topicPath, subscriptionCallback)) {
                subscriptionCallback.onResolve(topicList);
            }
        }
        else {
            subscriptionCallback.onResolve(topicList);
        }

        return false;
    }

    @Override
    public boolean unsubscribe(
        ClientImpl client,
        InternalTopicSelector topicSelector,
        TopicSelector v4TopicSelector,
        Callback subscriptionCallback) {

        // An empty result here is passed on as is, with no event and no service request.
        subscriptionCallback.onResolve(resolver.resolve(topicSelector));
        return false;
    }

    /**
     * Returns true when a request was sent and the callback will be run from the reply; returns
     * false when the client context offers no service for the path, leaving the caller to invoke
     * the callback.
     */
    private boolean notifyMissingService(ClientImpl client, TopicPathSelector topicPath, final Callback callback) {
        final String path = topicPath.getPath();
        ServiceReference<MissingTopicRequest, Void> missingTopicService =
            client.getClientContext().getMissingTopicControlService(client, path);
        if (missingTopicService != null) {
            missingTopicService.sendCommand(
                new MissingTopicRequest(client.getSessionId(), path),
                new ReferenceCallback<Void>() {

                    @Override
                    public void onResponse(Void response) {
                        // The path is resolved again after the service replies; if no topic exists
                        // by then, the callback still gets an empty list.
                        callback.onResolve(resolver.resolve(topicPath));
                    }

                    @Override
                    public void onFailure() {
                        // Here "this" is the anonymous ReferenceCallback, not the handler.
                        LOG.debug("{}: missing topic service failed", this);
                        callback.onResolve(Collections.<Topic>emptyList());
                    }
                });
            return true;
        }

        return false;
    }

    /**
     * A wildcard selector that matches nothing is not missing; only an empty result from a PATH
     * selector is.
     */
    private boolean isMissing(List<Topic> topicList, InternalTopicSelector topicSelector) {
        final boolean missing =
            topicList.isEmpty()
                && topicSelector.getType() == com.dortaria.diffusion.client.topics.TopicSelector.Type.PATH;
        if (missing && LOG.isDebugEnabled()) {
            LOG.debug("{} Unable to resolve selector '{}' - topic does not exist", this, topicSelector);
        }
        return missing;
    }
}
