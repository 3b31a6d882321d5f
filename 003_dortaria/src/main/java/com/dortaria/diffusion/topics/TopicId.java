package com.dortaria.diffusion.topics;

/**
 * An opaque reference to a topic.
 */
public interface TopicId {

}
