/*
 * Writes a protocol-buffer topic schema as two encoded strings, the proto class and then the
 * message name, and reads them back in that same order.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.ProtocolBufferTopicSchema;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Protocol-buffer topic schema serialiser.
 */
public final class ProtocolBufferTopicSchemaSerialiser extends AbstractSerialiser<ProtocolBufferTopicSchema> {

	/**
	 * Constructor.
	 */
	public ProtocolBufferTopicSchemaSerialiser() {
		super(ProtocolBufferTopicSchema.class);
	}

	@Override
	public void write(OutputStream out, ProtocolBufferTopicSchema schema) throws IOException {
		EncodedDataCodec.writeString(out, schema.getProtoClass());
		EncodedDataCodec.writeString(out, schema.getMessageName());
	}

	@Override
	protected ProtocolBufferTopicSchema readUnchecked(InputStream in) throws IOException {
		// Java evaluates arguments left to right, so the two strings reach the constructor in the
		// order write emitted them.
		return new ProtocolBufferTopicSchema(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
	}
}
