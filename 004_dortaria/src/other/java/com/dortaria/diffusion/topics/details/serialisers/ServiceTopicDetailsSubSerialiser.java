/*
 * Serialises service topic details as three extra attribute fields: the service type and handler
 * as strings, then the request timeout as a 64-bit integer. readAttributes reads them back in the
 * same order into a ServiceDetail. The schema is the fixed ServiceTopicDetailsImpl.SCHEMA, and
 * readSchema consumes no input.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.topics.details.ServiceTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.topics.details.ServiceTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Service topic details serialiser.
 */
public final class ServiceTopicDetailsSubSerialiser extends AbstractTopicDetailsSubSerialiser<ServiceTopicDetails> {

	/**
	 * Basic details wrapper.
	 */
	private static final ServiceTopicDetails BASIC_DETAILS = new ServiceTopicDetailsImpl(null, null);

	/**
	 * Constructor.
	 *
	 * @param topicPropertiesSerialiser The topic properties serialiser
	 * @param booleanSerialiser The boolean serialiser
	 */
	public ServiceTopicDetailsSubSerialiser(
			TopicPropertiesSerialiser topicPropertiesSerialiser, BooleanSerialiser booleanSerialiser) {
		super(ServiceTopicDetails.class, topicPropertiesSerialiser, booleanSerialiser);
	}

	@Override
	protected void writeAdditionalAttributes(OutputStream out, TopicDetails.Attributes attributes)
			throws IOException {
		final ServiceTopicDetails.Attributes svAttributes = (ServiceTopicDetails.Attributes) attributes;
		EncodedDataCodec.writeString(out, svAttributes.getServiceType());
		EncodedDataCodec.writeString(out, svAttributes.getHandler());
		// The timeout is written as a full 64-bit value, so readAttributes must use readInt64 to
		// stay aligned with the stream.
		EncodedDataCodec.writeInt64(out, svAttributes.getRequestTimeout());
	}

	@Override
	protected ServiceTopicDetails.Schema readSchema(InputStream in) throws IOException {
		return ServiceTopicDetailsImpl.SCHEMA;
	}

	@Override
	protected ServiceTopicDetails.Attributes readAttributes(InputStream in,
			TopicDetailsAttributes.BaseAttributes baseAttributes)
			throws IOException {
		// Left-to-right argument evaluation reads the service type first, then the handler, then
		// the timeout, matching the write order; swapping the two readString calls would silently
		// exchange type and handler.
		return new ServiceTopicDetailsImpl.Attributes(baseAttributes, new ServiceTopicDetailsImpl.Attributes.ServiceDetail(
			EncodedDataCodec.readString(in),
			EncodedDataCodec.readString(in),
			EncodedDataCodec.readInt64(in)));
	}

	@Override
	protected ServiceTopicDetails basicDetails() {
		// Returns a shared instance with null schema and null attributes.
		return BASIC_DETAILS;
	}

	@Override
	protected ServiceTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
		// Builds a new details object on each call.
		return new ServiceTopicDetailsImpl(schema, attributes);
	}

}
