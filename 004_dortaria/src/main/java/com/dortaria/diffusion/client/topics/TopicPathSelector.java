package com.dortaria.diffusion.client.topics;

/**
 * A topic selector that selects a single topic path.
 */
public interface TopicPathSelector extends TopicSelector {

    /**
     * Get the topic path.
     *
     * @return the topic path that this selector selects.
     */
    String getPath();
}
