package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.topics.details.SingleValueTopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Immutable internal schema element for Single Value topics.
 *
 */
@Immutable
public final class SingleValueTopicSchema extends TopicSchemaWithMetadata implements SingleValueTopicDetails.Schema {

    /**
     * Constructor.
     * 
     * @param metadata the topic metadata
     */
    public SingleValueTopicSchema(Object metadata) {
        // Any Object is accepted here. getMetadata casts to MField, so a value of another type
        // only throws ClassCastException when it is read.
        super(metadata);
    }

    @Override
    public MField getMetadata() {
        return (MField) getMetadataObject();
    }

}
