package com.dortaria.diffusion.topics.selections;

/**
 * The types of topic selection events.
 */
public enum TopicSelectionType {
    /**
     * Add a selection.
     */
    ADD,

    /**
     * Remove a selection.
     */
    REMOVE
}
