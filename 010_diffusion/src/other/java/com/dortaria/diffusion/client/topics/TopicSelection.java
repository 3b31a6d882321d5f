package com.dortaria.diffusion.client.topics;

/**
 * Represents an operation to either select or deselect a topic selector.
 *
 */
public interface TopicSelection {

    /**
     * The type of operation conducted by this {@link TopicSelection} instance.
     */
    enum Type {
        /**
         * The selector was selected.
         */
        SELECT,

        /**
         * The selector was deselected.
         */
        DESELECT;
    }

    /**
     * @return the type of operation for this {@link TopicSelection} instance.
     */
    Type getType();

    /**
     * @return the {@link TopicSelector} in question.
     */
    TopicSelector getSelector();

}
