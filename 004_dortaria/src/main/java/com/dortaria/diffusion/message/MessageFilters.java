package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The MessageFilters are a thread-safe container for the
 * {@link MessageFilter} instances associated with the currently subscribed
 * topics.
 */
public final class MessageFilters {

    // Insertion-ordered map to make filter set deterministic
    private final Map<TopicSelector, MessageFilter> theFilters =
        new LinkedHashMap<TopicSelector, MessageFilter>();

    /**
     * Constructor.
     */
    public MessageFilters() {
    }

    /**
     * Adds a {@link MessageFilter} for a selection of topics.
     *
     * @param topic
     *            {@link String}.
     * @param filter
     *            {@link MessageFilter}.
     * @throws TopicInvalidException
     *             if the topic selector is invalid.
     */
    public synchronized void addFilter(String topic, MessageFilter filter) throws TopicInvalidException {
        // A null filter is ignored, so the map never holds null values and a null from getFilter
        // always means no selector matched.
        if (filter == null) {
            return;
        }

        TopicSelector selector = TopicSelector.parse(topic);
        // If an equal selector is already present, its filter is replaced and it keeps its
        // original place in the iteration order.
        theFilters.put(selector, filter);
    }

    /**
     * Removes instances of the given {@link MessageFilter} from the set of
     * filters.
     *
     * @param filter
     *            filter.
     * @return <code>true</code> if the filters set was modified in consequence
     *         to the call.
     */
    public synchronized boolean removeFilter(MessageFilter filter) {
        if (filter == null) {
            return false;
        }

        boolean removed = false;

        Set<Map.Entry<TopicSelector, MessageFilter>> entries = theFilters.entrySet();

        for (Iterator<Map.Entry<TopicSelector, MessageFilter>> it = entries.iterator(); it.hasNext();) {
            Map.Entry<TopicSelector, MessageFilter> entry = it.next();
            // This compares identity, not equals. Only this exact filter instance is removed,
            // along with every selector it was registered under.
            if (entry.getValue() == filter) {
                // Removing through the iterator lets the loop keep going without a
                // ConcurrentModificationException.
                it.remove();
                removed = true;
            }
        }

        return removed;
    }

    /**
     * Applies a {@link MessageFilter} to a given message.
     *
     * @param message
     *            message.
     * @return the message provided as filtered as per the {@link MessageFilter} which
     *         {@link TopicSelector} matches the topic of the source message, or the source
     *         message itself if no filter was set.
     * @see MessageFilter
     */
    public TopicMessage filter(TopicMessage message) {
        // getFilter releases the lock before returning, so selectMessage runs without holding this
        // object's monitor.
        MessageFilter filter = getFilter(message.getTopicName());
        if (filter != null) {
            return filter.selectMessage(message);
        }
        else {
            return message;
        }
    }

    /**
     * @param topicName
     *            topicName.
     * @return the {@link MessageFilter} which {@link TopicSelector} matches the
     *         given topic, or <code>null</code> if no such filter was set.
     */
    public MessageFilter getFilter(String topicName) {
        Map<TopicSelector, MessageFilter> filters;

        // The snapshot is taken under the lock so that matching runs outside it. A filter added or
        // removed after the copy is not seen by this lookup.
        synchronized (this) {
            filters = new LinkedHashMap<TopicSelector, MessageFilter>(theFilters);
        }

        Set<Map.Entry<TopicSelector, MessageFilter>> entries = filters.entrySet();

        // When several selectors match the topic, the earliest added one wins.
        for (Map.Entry<TopicSelector, MessageFilter> entry : entries) {
            if (entry.getKey().matches(topicName)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * @return whether some {@link MessageFilter} have been set.
     */
    public synchronized boolean isEmpty() {
        return theFilters.isEmpty();
    }

}
