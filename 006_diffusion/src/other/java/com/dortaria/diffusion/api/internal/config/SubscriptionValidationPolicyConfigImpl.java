/*
 * Restricts a subscription validation policy to a set of topic selectors and records whether it
 * validates children. Selectors are parsed when added and stored under their original expression.
 * Every change rebuilds an immutable snapshot list under the map's lock. appliesToTopic reads that
 * volatile snapshot without locking, so matching never waits on writers.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The subscription validation policy configuration.
 *
 */
public final class SubscriptionValidationPolicyConfigImpl extends ValidationPolicyConfigImpl
        implements SubscriptionValidationPolicyConfig {
    private final PublisherConfig publisher;
    private volatile boolean validatesChildren = false;

    /**
     * Insertion-ordered, so getTopics returns expressions in the order they were added and
     * selectors are tried in that same order.
     */
    private final Map<String, TopicSelector> topicSelectors = new LinkedHashMap<>();
    private volatile List<TopicSelector> cachedTopicSelectors = Collections.emptyList();

    /** Constructor. */
    public SubscriptionValidationPolicyConfigImpl(PublisherConfig publisher, String name)
            throws ConfigException {
        super(name);
        this.publisher = publisher;
    }

    @Override
    public boolean isSubscription() {
        return true;
    }

    @Override
    public boolean isConnection() {
        return false;
    }

    @Override
    public PublisherConfig getPublisher() {
        return publisher;
    }

    @Override
    public void setValidateChildren(final boolean b) {
        validatesChildren = b;
    }

    @Override
    public boolean isValidatingChildren() {
        return validatesChildren;
    }

    private static <T> List<T> copyOf(final Collection<T> list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    @Override
    public boolean addTopic(final String v4TopicSelectorExpression) throws ConfigException {
        final TopicSelector selector;
        try {
            // Parsing happens before the lock is taken, so an invalid expression throws
            // ConfigException with the parse failure as its cause and leaves the map unchanged.
            selector = TopicSelector.parse(v4TopicSelectorExpression);
        }
        catch (final TopicInvalidException ex) {
            throw new ConfigException("Invalid topic selector " + v4TopicSelectorExpression, ex);
        }

        synchronized (topicSelectors) {
            // Keys are the raw expressions, untrimmed, so "a" and " a" count as different entries;
            // repeating the exact same string returns false.
            if (topicSelectors.containsKey(v4TopicSelectorExpression)) {
                return false;
            }
            topicSelectors.put(v4TopicSelectorExpression, selector);
            cachedTopicSelectors = copyOf(topicSelectors.values());
            return true;
        }
    }

    @Override
    public List<String> getTopics() {
        synchronized (topicSelectors) {
            return copyOf(topicSelectors.keySet());
        }
    }

    @Override
    public boolean removeTopic(final String topicName) {
        synchronized (topicSelectors) {
            final boolean result = topicSelectors.remove(topicName) != null;
            // The snapshot is rebuilt even when nothing was removed, which keeps it equal to the
            // map's values.
            cachedTopicSelectors = copyOf(topicSelectors.values());
            return result;
        }
    }

    @Override
    public void removeAllTopics() {
        synchronized (topicSelectors) {
            topicSelectors.clear();
            cachedTopicSelectors = Collections.emptyList();
        }
    }

    @Override
    public boolean appliesToTopic(final String topicName) {
        // An empty selector list means the policy covers every topic. With no topics added,
        // appliesToTopic("x") is true; after one selector is added, only names it matches return
        // true.
        if (cachedTopicSelectors.isEmpty()) {
            return true;
        }

        for (final TopicSelector selector : cachedTopicSelectors) {
            if (selector.matches(topicName)) {
                return true;
            }
        }

        return false;
    }
}
