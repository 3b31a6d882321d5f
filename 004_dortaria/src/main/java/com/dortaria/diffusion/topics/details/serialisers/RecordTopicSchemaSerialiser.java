/*
 * Specialises the metadata-carrying schema serialiser for record topics: createSchema wraps
 * decoded metadata in a RecordTopicSchema, and getDefaultMetadata supplies the default content
 * metadata from the metadata defaults.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.content.metadata.MetadataContext;
import com.dortaria.diffusion.topics.details.RecordTopicSchema;

/**
 * Record topic schema serialiser.
 */
public final class RecordTopicSchemaSerialiser extends TopicSchemaWithMetadataSerialiser<RecordTopicSchema> {

	/**
	 * Constructor.
	 *
	 * @param metadataContext the metadata context
	 */
	public RecordTopicSchemaSerialiser(MetadataContext metadataContext) {
		super(RecordTopicSchema.class, metadataContext);
	}

	@Override
	protected RecordTopicSchema createSchema(Object metadata) {
		return new RecordTopicSchema(metadata);
	}

	@Override
	protected Object getDefaultMetadata() {
		return getMetadataDefaults().getDefaultContentMetadata();
	}
}
