/*
 * Links selector resolution to the subscription handler chain: each request resolves a selector
 * through TopicSelectorHandler, and the resolution callback passes those topics into
 * SubscriptionHandler, which reports results to a Collector. The synchronous variants use
 * SyncCollector and return what it has gathered once the calls return. Responses delivered after
 * that point, such as those from a deferred missing-topic lookup, are not in the returned list.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link SubscriptionManager}.
 *
 */
public class SubscriptionManagerImpl implements SubscriptionManager {

    /**
     * Resolution callback that ignores its topics, used when the selector handler is called only
     * for its registration effect.
     */
    private static final TopicSelectorHandler.Callback NULL_CALLBACK = new TopicSelectorHandler.Callback() {

        @Override
        public void onResolve(List<Topic> TopicList) {
            //NOOP
        }
    };

    private final TopicSelectorHandler selectorHandler;
    private final SubscriptionHandler subscriptionHandler;
    private final TopicSelectorParser parser;

    /**
     * Creates a new class instance.
     *
     * @param parser topic selector parser.
     * @param selectorHandler topic selector handler.
     * @param subscriptionHandler subscription handler.
     */
    public SubscriptionManagerImpl(
            TopicSelectorParser parser,
            TopicSelectorHandler selectorHandler,
            SubscriptionHandler subscriptionHandler) {
        this.parser = parser;
        this.selectorHandler = selectorHandler;
        this.subscriptionHandler = subscriptionHandler;
    }

    @Override
    public void subscribe(ClientImpl client, InternalTopicSelector selector, SubscriptionHandler.Collector callback) {
        // Selector-based subscription through this overload is always forced.
        performSubscription(true, client, null, selector, callback);
    }

    @Override
    public void unsubscribe(ClientImpl client, InternalTopicSelector selector, Topics.UnsubscribeReason reason, SubscriptionHandler.Collector callback) {
        performUnsubscription(client, null, selector, reason, callback);
    }

    @Override
    public boolean subscribe(final boolean force, final ClientImpl client, final Topic topic) {
        // A non-forced request for a topic the client already has returns false without touching
        // the handler chain.
        if (!force && client.isSubscribed(topic)) {
            return false;
        }

        final SyncCollector callback = new SyncCollector();

        // A single topic skips selector resolution and goes straight into the subscription chain.
        subscriptionHandler.subscribe(
            force,
            client,
            Collections.singletonList(topic),
            null,
            callback);

        // Success means the chain reported at least one topic; if authorisation filtered the topic
        // out, the list is empty and the result is false.
        if (!callback.getTopics().isEmpty()) {
            if (force) {
                // After a forced success, the topic's path is also registered as a selector with
                // the selector handler, and the resolution result is ignored.
                final InternalTopicSelector selector = parser.topicPathToSelector(topic.getName());
                selectorHandler.subscribe(client, selector, null, NULL_CALLBACK);
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean unsubscribe(final ClientImpl client, final Topic topic, final Topics.UnsubscribeReason reason) {
        // The topic's path selector is resolved first, but the callback ignores the resolved list
        // and unsubscribes only the given topic.
        final InternalTopicSelector topicSelector = parser.topicPathToSelector(topic.getName());
        final SyncCollector callback = new SyncCollector();

        selectorHandler.unsubscribe(client, topicSelector, null, new TopicSelectorHandler.Callback() {

            @Override
            public void onResolve(List<Topic> TopicList) {
                subscriptionHandler.unsubscribe(
                    client,
                    Collections.singletonList(topic),
                    reason,
                    null,
                    callback);
            }
        });

        // True only if resolution ran the callback and the chain reported a non-empty list before
        // this call returned.
        return !callback.getTopics().isEmpty();
    }

    @Override
    public List<Topic> subscribe(
            boolean force,
            ClientImpl client,
            TopicSelector v4Selector,
            InternalTopicSelector selector) {

        final SyncCollector collector = new SyncCollector();
        performSubscription(force, client, v4Selector, selector, collector);
        return collector.getTopics();
    }

    @Override
    public List<Topic> unsubscribe(
            ClientImpl client,
            TopicSelector v4Selector,
            InternalTopicSelector selector,
            Topics.UnsubscribeReason reason) {

        final SyncCollector collector = new SyncCollector();
        performUnsubscription(
            client,
            v4Selector,
            selector,
            reason,
            collector);
        return collector.getTopics();
    }

    private void performSubscription(
            final boolean force,
            final ClientImpl client,
            final TopicSelector v4Selector,
            final InternalTopicSelector selector,
            final SubscriptionHandler.Collector callback) {

        // The selector handler may call onResolve more than once, and each call runs a separate
        // pass through the subscription chain with the same collector.
        selectorHandler.subscribe(client, selector, v4Selector, new TopicSelectorHandler.Callback() {

            @Override
            public void onResolve(List<Topic> TopicList) {
                subscriptionHandler.subscribe(
                    force,
                    client,
                    TopicList,
                    null,
                    callback);
            }
        });
    }

    private void performUnsubscription(
            final ClientImpl client,
            final TopicSelector v4Selector,
            final InternalTopicSelector selector,
            final Topics.UnsubscribeReason reason,
            final SubscriptionHandler.Collector callback) {

        selectorHandler.unsubscribe(client, selector, v4Selector, new TopicSelectorHandler.Callback() {

            @Override
            public void onResolve(List<Topic> TopicList) {
                subscriptionHandler.unsubscribe(
                    client,
                    TopicList,
                    reason,
                    null,
                    callback);
            }
        });
    }

    /**
     * Appends the topics from every response into one list in arrival order, keeping duplicates;
     * getTopics returns that live list, not a copy.
     */
    private static class SyncCollector implements SubscriptionHandler.Collector {

        private final List<Topic> result = new ArrayList<>();

        @Override
        public void onResponse(List<Topic> topicList) {
            result.addAll(topicList);
        }

        public List<Topic> getTopics() {
            return result;
        }
    }
}
