/*
 * Supplies the fail-reason numbering for the protocol13-add-topic-response spec, while the status
 * handling is inherited. Each of the twelve reasons has its own bimap entry, codes 1 to 4 and 7 to
 * 14, so no two reasons share a byte. Failures therefore keep their exact reason when they are
 * written and read back.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * The protocol version 13 implementation of the AddTopicResponse serialiser.
 *
 */

@CommandSerialiser(
        spec = "protocol13-add-topic-response",
        valueType = AddTopicResponse.class)
public class AddTopicResponseSerialiser extends AbstractAddTopicResponseSerialiser {

    public AddTopicResponseSerialiser() {
        // The codes for EXISTS through CLUSTER_REPARTITION match the protocol 12 numbering. Bytes
        // 11 to 14 carry the four reasons that protocol 12 writes as 7 or 9.
        super(new EnumConverter.Builder<>(TopicAddFailReason.class)
                .bimap(1, TopicAddFailReason.EXISTS)
                .bimap(2, TopicAddFailReason.EXISTS_MISMATCH)
                .bimap(3, TopicAddFailReason.INVALID_NAME)
                .bimap(4, TopicAddFailReason.INVALID_DETAILS)
                .bimap(7, TopicAddFailReason.PERMISSIONS_FAILURE)
                .bimap(8, TopicAddFailReason.INITIALISE_ERROR)
                .bimap(9, TopicAddFailReason.UNEXPECTED_ERROR)
                .bimap(10, TopicAddFailReason.CLUSTER_REPARTITION)
                .bimap(11, TopicAddFailReason.EXCEEDED_LICENSE_LIMIT)
                .bimap(12, TopicAddFailReason.INCOMPATIBLE_PARENT)
                .bimap(13, TopicAddFailReason.INCOMPATIBLE_MASTER)
                .bimap(14, TopicAddFailReason.EXISTS_INCOMPATIBLE)
                .build());
    }
}
