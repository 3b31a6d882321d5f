/*
 * Serialises paged record topic schemas by supplying the two hooks of the metadata schema
 * serialiser: one wraps metadata in a PagedRecordTopicSchema, the other names the default record
 * metadata from the inherited defaults.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.topics.details.PagedRecordTopicSchema;

/**
 * Serialiser for {@link PagedRecordTopicSchema}.
 */
public final class PagedRecordTopicSchemaSerialiser extends TopicSchemaWithMetadataSerialiser<PagedRecordTopicSchema> {

    /**
     * Constructor.
     *
     * @param metadataContext
     */
    public PagedRecordTopicSchemaSerialiser(
        MetadataContext metadataContext
        ) {
        super(
            PagedRecordTopicSchema.class,
            metadataContext
            );
    }

    @Override
    protected PagedRecordTopicSchema createSchema(Object metadata) {
        return new PagedRecordTopicSchema(metadata);
    }

    @Override
    protected Object getDefaultMetadata() {
        // Record metadata is the default chosen for this schema type.
        return getMetadataDefaults().getDefaultRecordMetadata();
    }
}
