/*
 * Returns the default metadata constants from the record and single-value topic details schemas.
 * The class has no fields, so every instance returns the same two values.
 */
package com.dortaria.diffusion.content.metadata;

import com.dortaria.diffusion.client.topics.details.RecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.SingleValueTopicDetails;

import net.jcip.annotations.Immutable;

@Immutable
public final class MetadataDefaultsImpl implements MetadataDefaults {

    @Override
    public Object getDefaultContentMetadata() {
        return RecordTopicDetails.Schema.DEFAULT_METADATA;
    }

    @Override
    public Object getDefaultFieldMetadata() {
        return SingleValueTopicDetails.Schema.DEFAULT_METADATA;
    }

}
