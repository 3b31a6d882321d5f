/*
 * Supplies the protocol 5 numbering of add-topic fail reasons, with the status handling inherited.
 * Only codes 1 to 9 are entered with bimap, and this converter gives byte 10 no reason.
 * CLUSTER_REPARTITION and the four later reasons are all entered with map onto byte 9, which they
 * share with UNEXPECTED_ERROR.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * The protocol version 5 implementation of the AddTopicResponse serialiser.
 *
 */

@CommandSerialiser(
        spec = "protocol5-add-topic-response",
        valueType = AddTopicResponse.class)
public class Protocol5AddTopicResponseSerialiser extends AbstractAddTopicResponseSerialiser {

    public Protocol5AddTopicResponseSerialiser() {
        // Five reasons share byte 9 with UNEXPECTED_ERROR. A reader that decodes byte 9 can
        // produce only one reason, so any of these failures sent in this format cannot be told
        // apart from an unexpected error.
        super(new EnumConverter.Builder<>(TopicAddFailReason.class)
                .bimap(1, TopicAddFailReason.EXISTS)
                .bimap(2, TopicAddFailReason.EXISTS_MISMATCH)
                .bimap(3, TopicAddFailReason.INVALID_NAME)
                .bimap(4, TopicAddFailReason.INVALID_DETAILS)
                .bimap(7, TopicAddFailReason.PERMISSIONS_FAILURE)
                .bimap(8, TopicAddFailReason.INITIALISE_ERROR)
                .bimap(9, TopicAddFailReason.UNEXPECTED_ERROR)
                .map(TopicAddFailReason.CLUSTER_REPARTITION, 9)
                .map(TopicAddFailReason.EXCEEDED_LICENSE_LIMIT, 9)
                .map(TopicAddFailReason.INCOMPATIBLE_PARENT, 9)
                .map(TopicAddFailReason.INCOMPATIBLE_MASTER, 9)
                .map(TopicAddFailReason.EXISTS_INCOMPATIBLE, 9)
                .build());
    }
}
