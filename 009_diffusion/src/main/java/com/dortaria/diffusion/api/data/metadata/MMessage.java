package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.data.TopicDataType;

/**
 * Interface for M-Message objects.
 */
public interface MMessage extends MRecord {
  /**
   * Returns the topic data type associated with this message.
   * <p>
   * @return The topic data type associated with this message.
   */
  TopicDataType getTopicDataType();
}
