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
  * Registrar of (topic, filter) pairs. Given a topic selector and its filter,
  * filter would be applied to matching topic's data messages received by the
  * client.
  *
  */
public final class MessageFilters {

    /**
     * Registrar of (topic, filter) pairs.
     */
    private Map<TopicSelector, MessageFilter> theFilters = new LinkedHashMap<TopicSelector, MessageFilter>();


    /**
     * Adds a message filter for messages of a topic or topics.
     *
     * @param tcs the topic specification
     * @param filter the filter
     * @throws TopicInvalidException if topic name is invalid
     */
    public synchronized void addFilter(
        String tcs,
        MessageFilter filter) throws TopicInvalidException {
        // A null filter is ignored without parsing tcs, so an invalid topic selector raises no
        // exception in this case.
        if(filter == null) {
            return;
        }

        // TopicSelector.parse may throw TopicInvalidException before the map is touched. The
        // LinkedHashMap keeps insertion order, and an equal selector that is already present keeps
        // its place but gets the new filter.
        TopicSelector selector = TopicSelector.parse(tcs);
        theFilters.put(selector, filter);
    }

    /**
     * Removes a message filter for messages of a topic or topics.
     *
     * @param filter the filter to remove
     * @return true if filter has removed, otherwise false
     */
    public synchronized boolean removeFilter(MessageFilter filter) {
        boolean removed = false;

        if (filter == null) {
            return removed;
        }

        Iterator<Map.Entry<TopicSelector, MessageFilter>> entries = theFilters.entrySet().iterator();
        while (entries.hasNext()) {
            // Filters are compared by identity. One filter registered under several selectors is
            // removed from all of them.
            if (entries.next().getValue() == filter) {
                entries.remove();
                removed = true;
            }
        }

        return removed;
    }


    /**
     * Applies the filter to a message.
     *
     * @param message the message
     * @return filtered message
     */
    public TopicMessage filter(TopicMessage message) {
        // No lock is held here. getFilter works on its own snapshot of the map.
        MessageFilter filter = getFilter(message.getTopicName());

        if (filter != null) {
            return filter.selectMessage(message);
        }

        return message;
    }

    /**
     * Returns MessageFilter matching specified topic name.
     * @param topicName the topic to match
     * @return the MessageFilter or null if none found matching given topic
     */
    public MessageFilter getFilter(String topicName) {
        Map<TopicSelector, MessageFilter> filters;

        synchronized (this) {
            // The map is copied under the lock so that matching runs without holding the monitor.
            // Adds or removes made after the copy are not seen by this lookup.
            filters = new LinkedHashMap<TopicSelector, MessageFilter>(theFilters);
        }

        Set<Map.Entry<TopicSelector, MessageFilter>> entries = filters.entrySet();
        // The first matching selector in insertion order wins, even if later selectors also match.
        for (Map.Entry<TopicSelector, MessageFilter> entry : entries) {
            if (entry.getKey().matches(topicName)) {
               return entry.getValue();
            }
        }

        return null;
    }

    public synchronized boolean isEmpty() {
        return theFilters.isEmpty();
    }
}
