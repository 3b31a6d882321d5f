package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.content.metadata.MContent;
import com.dortaria.diffusion.client.topics.details.RecordTopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Description of the schema of a record topic.
 */
@Immutable
public final class RecordTopicSchema extends TopicSchemaWithMetadata implements RecordTopicDetails.Schema {

    /**
     * Constructor.
     *
     * @param metadata The metadata object
     */
    public RecordTopicSchema(Object metadata) {

        // Any Object is accepted. Metadata that is not an MContent fails in getMetadata with
        // ClassCastException, not here.
        super(metadata);
    }

    @Override
    public MContent getMetadata() {

        return (MContent) getMetadataObject();
    }
}
