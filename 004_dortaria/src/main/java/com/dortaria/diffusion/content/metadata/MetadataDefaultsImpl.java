/*
 * Supplies default metadata by returning each schema's DEFAULT_METADATA constant: content metadata
 * from RecordTopicDetails, record metadata from PagedRecordTopicDetails and field metadata from
 * SingleValueTopicDetails. The class holds no state of its own, so one instance can serve every
 * caller.
 */
package com.dortaria.diffusion.content.metadata;

import com.dortaria.diffusion.client.topics.details.PagedRecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.RecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.SingleValueTopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Default {@link MetadataDefaults} implementation.
 *
 */
@Immutable
public final class MetadataDefaultsImpl implements MetadataDefaults {

  @Override
  public Object getDefaultContentMetadata() {
    return RecordTopicDetails.Schema.DEFAULT_METADATA;
  }

  @Override
  public Object getDefaultRecordMetadata() {
    return PagedRecordTopicDetails.Schema.DEFAULT_METADATA;
  }

  @Override
  public Object getDefaultFieldMetadata() {
    return SingleValueTopicDetails.Schema.DEFAULT_METADATA;
  }
}
