package com.dortaria.diffusion.api.data;

/**
 * Child list topic data.
 */
public interface ChildListTopicData extends TopicData
{
    /** Marker for an added child */
    String CHILD_ADDED = "A";
    /** Marker for a removed child */
    String CHILD_REMOVED = "R";
}
