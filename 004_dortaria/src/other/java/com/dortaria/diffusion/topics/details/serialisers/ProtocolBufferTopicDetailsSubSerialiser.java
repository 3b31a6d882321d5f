/*
 * Serialises protocol-buffer topic details by delegating the schema to a
 * ProtocolBufferTopicSchemaSerialiser and encoding two extra attributes, an update-mode byte
 * followed by a deletion-value string. writeSchema and readSchema pass straight through to that
 * serialiser. writeAdditionalAttributes and readAttributes must keep the byte-then-string order in
 * step. A private converter fixes the update-mode byte codes.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.ProtocolBufferTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.ProtocolBufferTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.ProtocolBufferTopicSchema;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Protocol-buffer topic details serialiser.
 */
public final class ProtocolBufferTopicDetailsSubSerialiser
		extends AbstractTopicDetailsSubSerialiser<ProtocolBufferTopicDetails> {

	/**
	 * Basic details wrapper.
	 */
	private static final ProtocolBufferTopicDetails BASIC_DETAILS = new ProtocolBufferTopicDetailsImpl(null, null);

	/**
	 * The update mode converter.
	 */
	private final UpdateModeConverter updateModeConverter = new UpdateModeConverter();

	/**
	 * The protocol-buffer topic schema serialiser.
	 */
	private final ProtocolBufferTopicSchemaSerialiser theSchemaSerialiser;

	/**
	 * Constructor.
	 *
	 * @param topicPropertiesSerialiser The topic properties serialiser
	 * @param booleanSerialiser The boolean serialiser
	 * @param schemaSerialiser The protocol-buffer topic schema serialiser
	 */
	public ProtocolBufferTopicDetailsSubSerialiser(
			TopicPropertiesSerialiser topicPropertiesSerialiser,
			BooleanSerialiser booleanSerialiser,
			ProtocolBufferTopicSchemaSerialiser schemaSerialiser) {
		super(ProtocolBufferTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
		// The schema serialiser is kept for the life of this object and is used by both
		// writeSchema and readSchema.
		theSchemaSerialiser = schemaSerialiser;
	}

	@Override
	protected void writeSchema(OutputStream out, TopicDetails.Schema schema)
			throws IOException {
		// The cast throws ClassCastException if a schema of any other type is passed.
		theSchemaSerialiser.write(out, (ProtocolBufferTopicSchema) schema);
	}

	@Override
	protected void writeAdditionalAttributes(OutputStream out, TopicDetails.Attributes attributes)
			throws IOException {
		final ProtocolBufferTopicDetails.Attributes pbAttributes =
			(ProtocolBufferTopicDetails.Attributes) attributes;
		// The update mode goes first as a single byte, for example PARTIAL is written as 1, and
		// the deletion value string follows it.
		EncodedDataCodec.writeByte(out, updateModeConverter.toByte(pbAttributes.getUpdateMode()));
		EncodedDataCodec.writeString(out, pbAttributes.getDeletionValue());
	}

	@Override
	protected ProtocolBufferTopicDetails.Schema readSchema(InputStream in) throws IOException {
		return theSchemaSerialiser.read(in);
	}

	@Override
	protected ProtocolBufferTopicDetails.Attributes readAttributes(InputStream in,
			TopicDetailsAttributes.BaseAttributes baseAttributes)
			throws IOException {
		// Arguments are evaluated left to right, so the update-mode byte is consumed before the
		// deletion-value string, matching the write order.
		return new ProtocolBufferTopicDetailsImpl.Attributes(
				baseAttributes,
				updateModeConverter.fromByte(EncodedDataCodec.readByte(in)),
				EncodedDataCodec.readString(in));
	}

	@Override
	protected ProtocolBufferTopicDetails basicDetails() {
		// Returns a shared instance built with null schema and null attributes, so it carries no
		// per-topic data.
		return BASIC_DETAILS;
	}

	@Override
	protected ProtocolBufferTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
		return new ProtocolBufferTopicDetailsImpl(schema, attributes);
	}

	private static final class UpdateModeConverter
			extends EnumConverter<ProtocolBufferTopicDetails.Attributes.UpdateMode> {

		private UpdateModeConverter() {
			super(ProtocolBufferTopicDetails.Attributes.UpdateMode.class,
				new EnumConverter.ByteValues<ProtocolBufferTopicDetails.Attributes.UpdateMode>() {
					@Override
					public byte value(ProtocolBufferTopicDetails.Attributes.UpdateMode e) {
						// FULL maps to 2 and PARTIAL to 1, so the byte values do not follow the
						// case order; any other constant throws IllegalArgumentException.
						switch (e) {
							case FULL:
								return 2;
							case PARTIAL:
								return 1;
							default:
								throw new IllegalArgumentException();
						}
					}
				});
		}
	}
}
