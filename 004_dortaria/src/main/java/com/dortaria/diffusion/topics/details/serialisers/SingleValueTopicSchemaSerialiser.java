/*
 * Serialises single-value topic schemas by giving the metadata-schema base class its two hooks: a
 * factory wrapping metadata in a schema, and the default metadata.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.topics.details.SingleValueTopicSchema;

/**
 * A serialiser for {@link SingleValueTopicSchema}s.
 */
public final class SingleValueTopicSchemaSerialiser extends
        TopicSchemaWithMetadataSerialiser<SingleValueTopicSchema> {

    /**
     * Constructor.
     *
     * @param metadataContext the {@link MetadataContext}
     */
    public SingleValueTopicSchemaSerialiser(
            MetadataContext metadataContext) {
        super(SingleValueTopicSchema.class, metadataContext);
    }

    @Override
    protected SingleValueTopicSchema createSchema(Object metadata) {
        return new SingleValueTopicSchema(metadata);
    }

    @Override
    protected Object getDefaultMetadata() {
        // The base write compares a schema's metadata with this by identity, so only this same
        // instance is sent as a zero-length string.
        return getMetadataDefaults().getDefaultFieldMetadata();
    }
}
