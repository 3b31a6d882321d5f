/*
 * Binds the shared topic details info layout (id, path, details) to the protocol 5 topic details
 * serialiser and registers it under the protocol5-topic-details-info spec for TopicDetailsInfo
 * values.
 */
package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.Protocol5TopicDetailsSerialiser;

import net.jcip.annotations.Immutable;

/**
 * {@link TopicDetailsInfo} serialiser for protocol version 5.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol5-topic-details-info",
    valueType = TopicDetailsInfo.class)
public final class Protocol5TopicDetailsInfoSerialiser
    extends AbstractTopicDetailsInfoSerialiser {

    /**
     * Constructor.
     *
     * @param detailsSerialiser the serialiser for topic details
     */
    public Protocol5TopicDetailsInfoSerialiser(Protocol5TopicDetailsSerialiser detailsSerialiser) {
        // The protocol 5 details serialiser is the only difference from the other shown versions,
        // so only the details part of the encoding varies.
        super(detailsSerialiser);
    }
}
