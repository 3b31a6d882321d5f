package com.dortaria.diffusion.client.topics;

/**
 * Encapsulates an instruction to select or deselect topics.
 */

public interface TopicSelection {

    /**
     * The type of topic selection.
     */
    enum Type {
        /**
         * Select the topics.
         */
        SELECT,
        /**
         * Deselect the topics.
         */
        DESELECT
    }

    /**
     * The type of selection represented by this instance.
     * @return The selection type
     */
    Type getType();

    /**
     * The topic selector represented by this instance.
     * @return The topic selector
     */
    TopicSelector getSelector();
}
