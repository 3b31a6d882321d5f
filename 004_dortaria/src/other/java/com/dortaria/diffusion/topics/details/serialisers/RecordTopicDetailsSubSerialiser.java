/*
 * Serialises record topic details. The schema goes through a RecordTopicSchemaSerialiser, and the
 * only extra attribute is the empty-field value, written and read as one encoded string.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.RecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.RecordTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.RecordTopicSchema;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Record topic details serialiser.
 */
public final class RecordTopicDetailsSubSerialiser extends AbstractTopicDetailsSubSerialiser<RecordTopicDetails> {

	/**
	 * Basic details wrapper.
	 */
	private static final RecordTopicDetails BASIC_DETAILS = new RecordTopicDetailsImpl(null, null);

	/**
	 * The record topic schema serialiser.
	 */
	private final RecordTopicSchemaSerialiser theSchemaSerialiser;

	/**
	 * Constructor.
	 *
	 * @param topicPropertiesSerialiser The topic properties serialiser
	 * @param booleanSerialiser The boolean serialiser
	 * @param schemaSerialiser The record topic schema serialiser
	 */
	public RecordTopicDetailsSubSerialiser(
			TopicPropertiesSerialiser topicPropertiesSerialiser, BooleanSerialiser booleanSerialiser,
			RecordTopicSchemaSerialiser schemaSerialiser) {
		super(RecordTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
		// Kept for both directions so that schema encoding and decoding use the same serialiser.
		theSchemaSerialiser = schemaSerialiser;
	}

	@Override
	protected void writeSchema(OutputStream out, TopicDetails.Schema schema)
			throws IOException {
		// Casting to RecordTopicSchema throws ClassCastException for any other schema type.
		theSchemaSerialiser.write(out, (RecordTopicSchema) schema);
	}

	@Override
	protected void writeAdditionalAttributes(OutputStream out, TopicDetails.Attributes attributes)
			throws IOException {
		// This one string is all of the record-specific attribute data, so readAttributes reads
		// exactly one string back.
		EncodedDataCodec.writeString(out, ((RecordTopicDetails.Attributes) attributes).getEmptyFieldValue());
	}

	@Override
	protected RecordTopicDetails.Schema readSchema(InputStream in) throws IOException {
		return theSchemaSerialiser.read(in);
	}

	@Override
	protected RecordTopicDetails.Attributes readAttributes(InputStream in,
			TopicDetailsAttributes.BaseAttributes baseAttributes)
			throws IOException {
		// The decoded empty-field value is combined with the base attributes passed in by the
		// caller.
		return new RecordTopicDetailsImpl.Attributes(baseAttributes, EncodedDataCodec.readString(in));
	}

	@Override
	protected RecordTopicDetails basicDetails() {
		// Returns a shared instance with null schema and null attributes.
		return BASIC_DETAILS;
	}

	@Override
	protected RecordTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
		// Builds a new details object on each call, unlike basicDetails.
		return new RecordTopicDetailsImpl(schema, attributes);
	}

}
