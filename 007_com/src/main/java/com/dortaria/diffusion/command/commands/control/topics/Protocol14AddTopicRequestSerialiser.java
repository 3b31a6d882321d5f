/*
 * Binds the shared add-topic request format to the protocol 14 topic details serialiser and
 * registers it under the protocol14-add-topic-request spec. Encoding and decoding are inherited,
 * so the wire layout differs from the other versions only in the topic details.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.topics.details.serialisers.Protocol14TopicDetailsSerialiser;

import net.jcip.annotations.Immutable;

/**
 * The protocol version 14 implementation of the AddTopicRequest serialiser.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol14-add-topic-request",
    valueType = AddTopicRequest.class)
public final class Protocol14AddTopicRequestSerialiser extends AbstractAddTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param topicDetailsSerialiser
     * @param contentSerialiser
     */
    public Protocol14AddTopicRequestSerialiser(
            Protocol14TopicDetailsSerialiser topicDetailsSerialiser,
            ContentSerialiser contentSerialiser) {

        // The parameter type limits this class to the protocol 14 details serialiser.
        super(topicDetailsSerialiser, contentSerialiser);
    }
}
