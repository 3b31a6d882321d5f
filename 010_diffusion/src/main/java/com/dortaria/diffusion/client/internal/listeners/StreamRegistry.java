package com.dortaria.diffusion.client.internal.listeners;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Set;

/**
 * Registry for streams of a specific type.
 * 
 * @param <T> the listener type
 *
 */
public interface StreamRegistry<T extends Stream> {

    /**
     * Add a stream, with the specified topic selector.
     * 
     * @param selector the selector for events to pass to this listener; must not be <code>null</code>
     * @param stream the stream; must not be <code>null</code>
     */
    void add(TopicSelector selector, T stream);
    
    /**
     * Add a fallback stream. 
     * 
     * @param stream the stream; must not be <code>null</code>
     */
    void addFallback(T stream);

    /**
     * Remove a stream.
     * Important: when a stream is removed, onClose() will be called.
     * 
     * @param stream the stream; must not be <code>null</code>
     */
    void remove(T stream);

    /**
     * Get the streams for a given topic.
     * 
     * @param topicPath the topic path
     * @return the set of streams
     */
    Set<T> getStreamsForTopic(String topicPath);
    
    /**
     * Get the streams that should be notified of an event for a given topic.
     * This will return the collection from getStreamsForTopic unless it is empty
     * in which case it will return the fallback streams (which may also be empty).
     * 
     * @param topicPath the topic path
     * @return the streams to notify
     */
    Set<T> getStreamsToNotify(String topicPath);
    
    /**
     * Remove all streams from the registry and notify each of them of an error.
     */
    void discardAll();
    
}
