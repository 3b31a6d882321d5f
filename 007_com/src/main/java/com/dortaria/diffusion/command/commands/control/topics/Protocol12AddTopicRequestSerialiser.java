/*
 * Binds the shared add-topic request format to the protocol 12 topic details serialiser and
 * registers it under the protocol12-add-topic-request spec for AddTopicRequest values. All
 * encoding and decoding is inherited, so only the details section differs from the other versions.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.Protocol12TopicDetailsSerialiser;

import net.jcip.annotations.Immutable;

/**
 * The protocol version 12 implementation of the AddTopicRequest serialiser.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol12-add-topic-request",
    valueType = AddTopicRequest.class)
public final class Protocol12AddTopicRequestSerialiser extends AbstractAddTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param topicDetailsSerialiser
     * @param contentSerialiser
     */
    public Protocol12AddTopicRequestSerialiser(
            Protocol12TopicDetailsSerialiser topicDetailsSerialiser,
            ContentSerialiser contentSerialiser) {

        // The parameter type limits this class to the protocol 12 details serialiser.
        super(topicDetailsSerialiser, contentSerialiser);
    }
}
