package com.dortaria.diffusion.api.data;

/**
 * List of topic data types supported for mutable data handling.
 */
public enum TopicDataType {
  /**
   * Protocol buffer topic data.
   */
  PROTOCOL_BUFFER,

  /**
   * Topic data which uses a custom topic data implementation.
   */
  CUSTOM,

  /**
   * Topic data which uses the record message hierarchy to store data.
   */
  RECORD
}
