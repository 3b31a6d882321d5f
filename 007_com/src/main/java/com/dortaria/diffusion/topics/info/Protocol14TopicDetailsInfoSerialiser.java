/*
 * Binds the shared topic details info layout (id, path, details) to the protocol 14 topic details
 * serialiser and registers it under the protocol14-topic-details-info spec for TopicDetailsInfo
 * values.
 */
package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.Protocol14TopicDetailsSerialiser;

import net.jcip.annotations.Immutable;

/**
 * {@link TopicDetailsInfo} serialiser for protocol version 14.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol14-topic-details-info",
    valueType = TopicDetailsInfo.class)
public final class Protocol14TopicDetailsInfoSerialiser
    extends AbstractTopicDetailsInfoSerialiser {

    /**
     * Constructor.
     *
     * @param detailsSerialiser the serialiser for topic details
     */
    public Protocol14TopicDetailsInfoSerialiser(
        Protocol14TopicDetailsSerialiser detailsSerialiser) {

        // The protocol 14 details serialiser is the only difference from the other shown versions,
        // so only the details part of the encoding varies.
        super(detailsSerialiser);
    }
}
