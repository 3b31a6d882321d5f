/*
 * Takes subscriptions to routing topics that have no local routing handler and hands them to a
 * routing subscription control registered for the topic path. Each such topic is taken out of the
 * caller's list, and only the rest goes down the chain. A conversation is opened for each one, and
 * its RoutingCallback handles the control's later RoutingSubscriptionResponse by resolving the
 * target path to exactly one topic and subscribing the client through the routing data.
 * Unsubscribes pass straight through to the chain.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.routing.RoutingTopicData;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.conversation.AbstractTwoResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SubscriptionHandler} which directs subscriptions to
 * {@link com.dortaria.diffusion.api.data.routing.RoutingHandler} controls.
 */
@Immutable
class ControlInterceptorRoutingTopicHandler implements SubscriptionHandler {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ControlInterceptorRoutingTopicHandler.class);

    /**
     * Used to resolve the target topics of routing subscriptions.
     */
    private final TopicSelectorResolver resolver;

    /**
     * Parser.
     */
    private final TopicSelectorParser parser;

    public ControlInterceptorRoutingTopicHandler(
            TopicSelectorResolver resolver,
            TopicSelectorParser parser) {
        this.resolver = resolver;
        this.parser = parser;
    }

    @Override
    public void subscribe(
            final boolean force,
            final ClientImpl client,
            List<Topic> topics,
            SubscriptionHandler chain,
            final Collector collector) {

        // Collects the topics sent to a control so they can be removed from the list passed down
        // the chain.
        final List<Topic> routed = new ArrayList<>();
        final ClientContext context = client.getClientContext();

        for (final Topic topic : topics) {
            final RoutingTopicData data = topic.getRoutingData();
            // Non-routing topics, and routing topics with a local handler, stay in the list for
            // the chain.
            if (data != null && data.getRoutingHandler() == null) {
                final String path = topic.getName();
                ControlRegistry.Binding<RoutingSubscriptionControlRequest, Void> binding =
                        context.getRoutingSubscriptionControlBinding(client, path);
                // Without a control binding the routing topic is left for the rest of the chain.
                if (binding == null) {
                    continue;
                }
                final PeerSession endPoint = binding.getEndPoint();

                routed.add(topic);
                // The conversation is opened before the command is sent, so the control's
                // RoutingSubscriptionResponse can be matched to this topic and client by cid.
                ConversationId cid = endPoint.getConversations().newConversation(new RoutingCallback(topic, client));
                ServiceReference<RoutingSubscriptionControlRequest, Void> serviceReference =
                    binding.getServiceReference();
                serviceReference.sendCommand(
                        new RoutingSubscriptionControlRequest(cid, client.getSessionId(), path),
                        new ReferenceCallback<Void>() {

                            @Override
                            public void onResponse(Void response) {
                                // The collector hears about the topic when the command is
                                // acknowledged, in a one-element list, separately from the later
                                // routing result handled by RoutingCallback.
                                collector.onResponse(Arrays.asList(topic));
                            }

                            @Override
                            public void onFailure() {
                                // On failure the topic is only logged; the collector is not told
                                // about it, and it has already been removed from the list passed
                                // down the chain.
                                LOG.debug("{} failed to handle routing topic {} for client {}",
                                        endPoint, topic, client);
                            }
                        });
            }
        }

        // This changes the caller's list in place, so it must be modifiable.
        topics.removeAll(routed);

        if (chain != null) {
            // The next handler gets null as its own chain and sees only the topics that were not
            // routed.
            chain.subscribe(force, client, topics, null, collector);
        }
    }

    @Override
    public void unsubscribe(
            final ClientImpl client,
            final List<Topic> topics,
            Topics.UnsubscribeReason reason,
            final SubscriptionHandler chain,
            final Collector collector) {

        if (chain != null) {
            // Unsubscribes need no control interaction and go straight to the chain.
            chain.unsubscribe(client, topics, reason, null, collector);
        }
    }

    /**
     * Callback for control response.
     */
    private final class RoutingCallback extends
        AbstractTwoResponseHandler<RoutingSubscriptionResponse, CommandService.ServiceCallback<Boolean>> {

        private final Topic topic;

        private final ClientImpl client;

        private RoutingCallback(Topic topic, ClientImpl client) {
            // The two classes let the base handler type-check the response and the callback before
            // onTypedResponse is called.
            super(RoutingSubscriptionResponse.class, CommandService.ServiceCallback.class);
            this.topic = topic;
            this.client = client;
        }

        @Override
        protected boolean onTypedResponse(ConversationId cid, RoutingSubscriptionResponse response,
                                          final CommandService.ServiceCallback<Boolean> callback) {
            if (response.isRouting()) {
                final List<Topic> topics =
                        resolver.resolve(parser.parse(">" + response.getTargetTopicPath()));
                // Zero or several matching topics both fall through to respond false.
                if (topics.size() == 1) {
                    final Topic target = topics.get(0);
                    // Routing data is non-null here because only topics with routing data were
                    // given this callback.
                    final RoutingTopicData data = topic.getRoutingData();
                    try {
                        data.subscribe(client, target);
                        callback.respond(true);
                        return true;
                    }
                    catch (APIException e) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Unable to subscribe client {} to routing topic {} with target {}",
                                      client, topic, target, e);
                        }
                    }
                }
            }
            else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Routing subscription for client {} to topic {} not handled",
                            client, topic);
                }
            }
            // Every path that does not subscribe answers false, and true is returned in every
            // case.
            callback.respond(false);
            return true;
        }
    }
}
