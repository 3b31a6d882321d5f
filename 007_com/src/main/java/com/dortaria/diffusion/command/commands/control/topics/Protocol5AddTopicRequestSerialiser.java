/*
 * Binds the shared add-topic request format to the protocol 5 topic details serialiser and
 * registers it under the protocol5-add-topic-request spec. All reading and writing is inherited,
 * so only the encoding of the topic details distinguishes this version.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.Protocol5TopicDetailsSerialiser;

import net.jcip.annotations.Immutable;

/**
 * The protocol version 5 implementation of the AddTopicRequest serialiser.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol5-add-topic-request",
    valueType = AddTopicRequest.class)
public final class Protocol5AddTopicRequestSerialiser extends AbstractAddTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param topicDetailsSerialiser
     * @param contentSerialiser
     */
    public Protocol5AddTopicRequestSerialiser(
            Protocol5TopicDetailsSerialiser topicDetailsSerialiser,
            ContentSerialiser contentSerialiser) {

        // The parameter type limits this class to the protocol 5 details serialiser.
        super(topicDetailsSerialiser, contentSerialiser);
    }
}
