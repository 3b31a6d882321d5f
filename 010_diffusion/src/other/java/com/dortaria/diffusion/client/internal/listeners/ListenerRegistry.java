package com.dortaria.diffusion.client.internal.listeners;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Set;

/**
 * Registry for listeners of a specific type.
 * 
 * @param <T> the listener type
 *
 */
public interface ListenerRegistry<T> {

    /**
     * Interface used to act on an event.
     * @param <T> the listener type 
     */
    interface EventDispatcher<T> {
        /**
         * Dispatch the event to a given handler, i.e. the event should be delivered.
         * @param handler the handler to call to dispatch 
         * @return <code>true</code> if the event has been handled and must be dispatched to no-one else 
         */
        boolean handle(T handler);
    }

    /**
     * Set the default listener.
     * @param listener the default listener; may be <code>null</code> to remove
     */
    void setFallbackListener(T listener);

    /**
     * Add a listener.
     * @param listener the listener; must not be <code>null</code>
     * @param selector the selector for events to pass to this listener; must not be <code>null</code>
     */
    void addListener(T listener, TopicSelector selector);

    /**
     * Remove a listener.
     * @param listener the listener; must not be <code>null</code>
     */
    void removeListener(T listener);

    /**
     * Get the listeners for a given topic.
     * @param topicPath the topic path
     * @return the set of listeners
     */
    Set<T> getListenersForTopic(String topicPath);

    /**
     * Dispatch an event to the registered listeners.
     * @param topicPath the topic path associated with the event
     * @param dispatcher the handler for the event
     */
    void onEvent(String topicPath, EventDispatcher<T> dispatcher);
}
