package com.dortaria.diffusion.content.metadata;

/**
 * Provides default metadata.
 *
 */
public interface MetadataDefaults {

  /**
   * @return default metadata for {@code RecordTopicDetails}.
   */
  Object getDefaultContentMetadata();

  /**
   * @return default metadata for {@code PagedRecordTopicDetails}.
   */
  Object getDefaultRecordMetadata();

  /**
   * @return default metadata for {@code SingleValueTopicDetails}.
   */
  Object getDefaultFieldMetadata();
}
