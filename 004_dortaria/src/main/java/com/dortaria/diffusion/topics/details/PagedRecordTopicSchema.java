package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.topics.details.PagedRecordTopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Schema for paged topic types that use metadata.
 */
@Immutable
public final class PagedRecordTopicSchema
    extends TopicSchemaWithMetadata
    implements PagedRecordTopicDetails.Schema {

    /**
     * Constructor.
     *
     * @param metadata instance for this schema
     */
    public PagedRecordTopicSchema(Object metadata) {
        // Any object is accepted here, but getMetadata needs it to be an MRecord.
        super(metadata);
    }

    @Override
    public MRecord getMetadata() {
        // The cast fails if the schema was built with metadata that is not an MRecord.
        return (MRecord) getMetadataObject();
    }
}
