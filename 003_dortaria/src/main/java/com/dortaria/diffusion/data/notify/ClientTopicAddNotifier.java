package com.dortaria.diffusion.data.notify;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.clients.ClientImpl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a {@link TopicClient TopicClient} within a {@link TopicAddNotifier} to form a topic
 * change add notification mechanism.
 * <p>
 * The TopicClient maintains a set of selector/rules that defines the topics the client
 * would like to be notified about.
 * </p>
 */
final class ClientTopicAddNotifier {

    /**
     * The TopicClient that will receive add notification events.
     */
    private final ClientImpl theClient;

    /**
     * The notification level is used to determine the verbosity of the notification message payload.
     */
    private TopicNotifyTopicHandler.NotificationLevel theNotificationLevel =
            TopicNotifyTopicHandler.NotificationLevel.MINIMUM;

    /**
     * Determines whether repeated metadata can be replaced with a place holder. The client will need to
     * support the parsing of repeated metadata place holders.
     */
    private boolean theClientCanCacheMetadata = false;

    /**
     * The set of selectors the client is interested in
     */
    private Set<TopicSelector> theSelectors = new LinkedHashSet<>();

    /**
     * If metadata is cached the value for this client will be stored in this map. When a cached metadata is passed to
     * the client the cached value will be used.
     */
    private Map<String, String> theCachedMetadata = new HashMap<>();

    /**
     * Construct a new ClientTopicAddNotifier that wraps a TopicClient.
     *
     * @param client
     *            the TopicClient to wrap
     */
    ClientTopicAddNotifier(TopicClient client) {
        // Any TopicClient that is not a ClientImpl fails here with a ClassCastException.
        this.theClient = (ClientImpl) client;
    }

    /**
     * Form an add notification message from the supplied TopicAddNotifier for
     * this client, and send it if it selects a topic that this client wishes to
     * be notified about.
     *
     * @param addNotifier
     *            the TopicAddNotifier to send
     * @return true if the notifier was sent to the client
     * @throws APIException
     *             on error
     */
    boolean notify(TopicAddNotifier addNotifier) throws APIException {

        // If the client is not interested in this topic silently move on.
        if (!selects(addNotifier.getTopicName())) {
            return false;
        }

        // The full metadata is sent once. After that, only the metadata name is sent as a
        // placeholder. For example, the first add using node X sends X in full and records it, and
        // later adds using X send just its name.
        boolean useMetadataName = false;
        // If the notifier can cache metadata, send only the metadata name once the client has it cached
        if (addNotifier.canCacheMetadata()) {
            MNode metadata = addNotifier.getMetadata();
            // Caching only applies when both the notifier and the client support it.
            if (metadata != null && theClientCanCacheMetadata) {
                String nodeName = metadata.getName();
                if (theCachedMetadata.containsKey(nodeName)) {
                    useMetadataName = true;
                } else if (theNotificationLevel.hasMetadata()) {
                    theCachedMetadata.put(nodeName, nodeName);
                }
            }
        }
        // Construct the message using the notification level
        final TopicMessage message = addNotifier.getMessage(theNotificationLevel, useMetadataName);
        theClient.send(message);
        return true;
    }

    /**
     * Determines if this client is listening to the specified topic.
     *
     * @param topicName
     *            the topic to be tested
     * @return true if this client selects this topic
     */
    private boolean selects(String topicName) {
        synchronized (theSelectors) {
            for (TopicSelector selector : theSelectors) {
                if (selector.matches(topicName)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Modify the set of selectors defined for this client (add, remove, clear etc).
     * 
     * @param mode
     *            how the selections are to be changed
     * @param topics
     *            the selector patterns to apply
     * @return a Set containing any existing topics that this client now selects
     */
    Set<Topic> changeSelections(TopicNotifyTopicHandler.SelectionMode mode, TopicSet topics) {
        Set<Topic> notifiedTopics = null;
        
        // Selector changes are serialised on the selector set itself.
        synchronized (theSelectors) {
            if (Logs.isFinestLogging()) {
                Logs.finest(mode + " " + topics + " for client " + theClient);
            }
            
            switch (mode) {
            case ADD:
                // ADD and REPLACE return the newly selected topics. REMOVE, CLEAR and unknown
                // modes return null.
                notifiedTopics = addSelections(topics, false);
                break;
            case REPLACE:
                notifiedTopics = addSelections(topics, true);
                break;
            case REMOVE:
                theSelectors.removeAll(topicSetToSelectors(topics));
                break;
            case CLEAR:
                theSelectors.clear();
                break;
            default:
                Logs.warning("Invalid selection mode " + mode);
                break;
            }
        }
        
        return notifiedTopics;
    }

    /**
     * Add the specified topics to the set of topic selectors for this client.
     * 
     * @param topics
     *            the selector patterns to add
     * @param replace
     *            true to replace the existing selectors
     * @return a Set containing any existing topics that this client now selects
     */
    private Set<Topic> addSelections(TopicSet topics, boolean replace) {
        // Invalid patterns are dropped with a warning. If none survive, null is returned and the
        // existing selectors are kept, even for REPLACE.
        Set<TopicSelector> newSelectors = topicSetToSelectors(topics);
        
        if (newSelectors.isEmpty()) {
            return null;
        }
        
        TopicTree topicTree = Publishers.getTopicTree();
        
        Set<Topic> addedTopics = null;
        
        // With no current selectors, every topic matched by the new selectors counts as newly
        // added. The clear for replace is then a no-op.
        if (theSelectors.isEmpty()) {
            // Implies clients has not yet said that they are interested in
            // any topics
            if (replace) {
                theSelectors.clear();
            }
            theSelectors.addAll(newSelectors);
            addedTopics = topicTree.getTopics(newSelectors);
        } else {
            // The old and new matches are computed before any clear, so topics already selected
            // are not reported again, even under REPLACE. For example, with old matches {A, B} and
            // new matches {B, C}, only {C} is returned.
            Set<Topic> oldTopics = topicTree.getTopics(theSelectors);
            Set<Topic> newTopics = topicTree.getTopics(newSelectors);
            
            addedTopics = new LinkedHashSet<>();
            for (Topic topic : newTopics) {
                if (!oldTopics.contains(topic)) {
                    addedTopics.add(topic);
                }
            }
            
            if (replace) {
                theSelectors.clear();
            }
            theSelectors.addAll(newSelectors);
        }
        
        return addedTopics;
    }
    
    private Set<TopicSelector> topicSetToSelectors(TopicSet topics) {
        // Insertion order is kept, and any pattern failing to parse, for whatever Throwable, is
        // only logged.
        Set<TopicSelector> selectors = new LinkedHashSet<>();
        for (String pattern : topics) {
            try {
                selectors.add(TopicSelector.parse(pattern));
            } catch(Throwable ex) {
                Logs.warning("Invalid topic selector pattern " + pattern);
            }
        }
        return selectors;
    }

    /**
     * When a client sends a control message, the notification property can change the general level
     * of detail required.
     */
    void setDetailLevel(TopicNotifyTopicHandler.NotificationLevel level, boolean cache) {
        this.theNotificationLevel = level;
        this.theClientCanCacheMetadata = cache;
        // Dropping the cache when caching is turned off means full metadata is sent again if
        // caching is later re-enabled.
        if (!cache) {
            theCachedMetadata.clear();
        }
        if (Logs.isFinestLogging()) {
            Logs.finest("Topic Notification Level set to " + level + " for client " + theClient);
        }
    }

    /**
     * 
     * @return the TopicClient associated with this ClientTopicAddNotifier
     */
    ClientImpl getClient() {
        return theClient;
    }
    
    /**
     * 
     * @return true if this client is listening to at least one topic
     */
    boolean isNotifying() {
        // Returns false after CLEAR, after REMOVE of every selector, or before any valid selector
        // has been added.
        return !theSelectors.isEmpty();
    }
}
