package com.dortaria.diffusion.topics.selections;

/**
 * Listener for {@link TopicSelections} events.
 */
public interface SelectionListener {

    /**
     * Events.
     *
     * @param expression Expression (string form of a topic selector)
     * @param selected {@code true} if the selector was subscribed, {@code false} if it was unsubscribed
     */
    void onSelection(String expression, boolean selected);
}
