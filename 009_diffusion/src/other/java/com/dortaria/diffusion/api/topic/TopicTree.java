package com.dortaria.diffusion.api.topic;

/**
 * Represents the tree structure of topics
 */

public interface TopicTree extends TopicTreeNode {
    
    /**
     * Returns the topic (if any) with the fully qualified Topic name corresponding
     * to the provided path (full topic name).
     * @param aPath Full path of desired Topic
     * @return Topic with full path or null
     */
    public Topic getTopic(String aPath);

}
