package com.dortaria.diffusion.data;

/**
 * Source of int ids; each call gives the id for one new topic.
 */
public interface TopicIdGenerator {

  /**
   * @return the next topic id to be used for new topic.
   */
  int nextTopicId();

}
