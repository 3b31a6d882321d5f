/*
 * Holds one subscription validation policy for a single publisher: two flags (automatic, validate
 * children) and an insertion-ordered set of topic selectors keyed by the text they were parsed
 * from. addTopic parses the text into a TopicSelector before storing it, so text that fails to
 * parse raises ConfigException and never reaches the map. appliesToTopic copies the selectors
 * while holding the map's lock and matches them after releasing it; with no selectors the policy
 * applies to every topic. Only the topic map is guarded by synchronization, on the map itself.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscription validation policy configuration.
 */
public final class SubscriptionValidationPolicyConfigImpl extends ValidationPolicyConfigImpl
    implements SubscriptionValidationPolicyConfig {

    private final PublisherConfig thePublisher;

    /**
     * Defaults to false until setValidateChildren(true) is called.
     */
    private boolean thisValidatesChildren = false;

    /**
     * Defaults to true until setAutomatic(false) is called.
     */
    private boolean thisIsAutomatic = true;

    /**
     * Keys are the selector text exactly as passed to addTopic, and getTopics lists them in
     * first-added order; adding the same text again replaces the parsed selector without moving
     * its position.
     */
    private Map<String, TopicSelector> theTopics =
        new LinkedHashMap<String, TopicSelector>();

    /**
     * Constructor.
     *
     * @param publisher the publisher to which this applies
     * @param name the name of the validation policy
     * @throws ConfigException thrown if the name is invalid
     */
    public SubscriptionValidationPolicyConfigImpl(
        PublisherConfig publisher, final String name)
        throws ConfigException {
        super(name);
        thePublisher = publisher;
    }

    public boolean isSubscription() {
        return true;
    }

    public boolean isConnection() {
        return false;
    }

    @Override
    public PublisherConfig getPublisher() {
        return thePublisher;
    }

    @Override
    public void setValidateChildren(boolean validateChildren) {
        thisValidatesChildren = validateChildren;
    }

    @Override
    public void setAutomatic(boolean automatic) {
        thisIsAutomatic = automatic;
    }

    @Override
    public boolean isAutomatic() {
        return thisIsAutomatic;
    }

    @Override
    public boolean isValidatingChildren() {
        return thisValidatesChildren;
    }

    @Override
    public boolean addTopic(String topicName) throws ConfigException {
        // A null name is refused with false rather than an exception, before any parsing.
        if (topicName == null) {
            return false;
        }

        TopicSelector selector;
        try {
            // Parsing runs outside the lock, so invalid text throws before the map is touched.
            selector = TopicSelector.parse(topicName);
        } catch (TopicInvalidException ex) {
            throw new ConfigException("Invalid topic selector " + topicName, ex);
        }

        synchronized (theTopics) {
            // True only for new text; for a duplicate, put returns the old selector, so the result
            // is false.
            return theTopics.put(topicName, selector) == null;
        }
    }

    @Override
    public List<String> getTopics() {
        synchronized (theTopics) {
            // Returns a copy, so callers can iterate without the lock and edits to the list leave
            // the policy unchanged.
            return new ArrayList<String>(theTopics.keySet());
        }
    }

    @Override
    public boolean removeTopic(String topicName) {
        synchronized (theTopics) {
            // False when the text was never added or was already removed.
            return theTopics.remove(topicName) != null;
        }
    }

    @Override
    public void removeAllTopics() {
        synchronized (theTopics) {
            theTopics.clear();
        }
    }

    @Override
    public boolean appliesToTopic(String topicName) {
        List<TopicSelector> selectors;

        synchronized (theTopics) {
            // Snapshot taken under the lock; a concurrent add or remove after this point does not
            // affect this call.
            selectors = new ArrayList<TopicSelector>(theTopics.values());
        }

        // An empty set means unrestricted, so a fresh policy applies to any topic name.
        if (selectors.isEmpty()) {
            return true;
        } else {
            // The first matching selector ends the loop; false only when none match.
            for (TopicSelector selector : selectors) {
                if (selector.matches(topicName)) {
                    return true;
                }
            }

            return false;
        }
    }
}
