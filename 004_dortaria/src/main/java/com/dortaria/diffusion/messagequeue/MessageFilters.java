package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.api.message.MessageFilter;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collection of message filters mapped by topic selectors.
 *
 */
@MultiplexerOnly
final class MessageFilters {

    /**
     * Insertion order matters: when several selectors match a topic, the filter added first wins.
     * Re-adding an existing selector replaces its filter but keeps its original position.
     */
    private final Map<TopicSelector, MessageFilter> filters = new LinkedHashMap<>();

     /**
     * Add a filter to the message queue.
     * @param selector the topic selector
     * @param filter the message filter
     */
    public void addFilter(TopicSelector selector, MessageFilter filter) {
        filters.put(selector, filter);
    }

    /**
     * Remove a filter from the message queue.
     * @param filter the message filter
     * @return the number of filters remaining
     */
    public int removeFilter(MessageFilter filter) {
        // Removes only the first entry holding this filter, so a filter added under several
        // selectors needs one call per selector.
        filters.values().remove(filter);
        return filters.size();
    }

    /**
     * Apply any message filters and return the selected message.
     *
     * @param message the unfiltered message
     * @return the filtered message
     */
    public TopicMessage filter(TopicMessage message) {
        MessageFilter filter = getFilter(message.getTopicName());
        if (filter != null) {
            return filter.selectMessage(message);
        }
        // A message whose topic matches no selector is returned unchanged.
        return message;
    }

    private MessageFilter getFilter(String topicName) {
        for (Map.Entry<TopicSelector, MessageFilter> entry : filters.entrySet()) {
            if (entry.getKey().matches(topicName)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
