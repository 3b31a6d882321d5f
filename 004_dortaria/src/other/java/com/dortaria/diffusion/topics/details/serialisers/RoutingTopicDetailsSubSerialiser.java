/*
 * Serialises routing topic details, whose only type-specific attribute is a handler string.
 * readSchema returns the fixed RoutingTopicDetailsImpl.SCHEMA without touching the stream, so the
 * handler string is the only input this class consumes.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.RoutingTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.RoutingTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Routing topic details serialiser.
 */
public final class RoutingTopicDetailsSubSerialiser
		extends AbstractTopicDetailsSubSerialiser<RoutingTopicDetails> {

	/**
	 * Basic details wrapper.
	 */
	private static final RoutingTopicDetails BASIC_DETAILS = new RoutingTopicDetailsImpl(null, null);

	/**
	 * Constructor.
	 *
	 * @param topicPropertiesSerialiser The topic properties serialiser
	 * @param booleanSerialiser The boolean serialiser
	 */
	public RoutingTopicDetailsSubSerialiser(
			TopicPropertiesSerialiser topicPropertiesSerialiser, BooleanSerialiser booleanSerialiser) {
		super(RoutingTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
	}

	@Override
	protected void writeAdditionalAttributes(OutputStream out, TopicDetails.Attributes attributes)
			throws IOException {
		// The cast throws ClassCastException unless these are routing attributes; the handler is
		// the one string that readAttributes expects to find.
		EncodedDataCodec.writeString(out, ((RoutingTopicDetails.Attributes) attributes).getHandler());
	}

	@Override
	protected RoutingTopicDetails.Schema readSchema(InputStream in) throws IOException {
		// Nothing is read from the input, so this method leaves the stream position unchanged.
		return RoutingTopicDetailsImpl.SCHEMA;
	}

	@Override
	protected RoutingTopicDetails.Attributes readAttributes(InputStream in,
			TopicDetailsAttributes.BaseAttributes baseAttributes)
			throws IOException {
		return new RoutingTopicDetailsImpl.Attributes(baseAttributes, EncodedDataCodec.readString(in));
	}

	@Override
	protected RoutingTopicDetails basicDetails() {
		return BASIC_DETAILS;
	}

	@Override
	protected RoutingTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
		// Builds a fresh details object on each call, whereas basicDetails returns one shared
		// instance with null schema and attributes.
		return new RoutingTopicDetailsImpl(schema, attributes);
	}

}
