/*
 * Supplies the protocol 12 numbering of add-topic fail reasons, while the status handling is
 * inherited. Codes 1 to 10 are entered with bimap, and the four later reasons are entered with map
 * onto byte 7 or 9. Those bytes are already bimapped to PERMISSIONS_FAILURE and UNEXPECTED_ERROR,
 * so a reader cannot tell the later reasons apart from those two.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

/**
 * The protocol version 12 implementation of the AddTopicResponse serialiser.
 *
 */

@CommandSerialiser(
        spec = "protocol12-add-topic-response",
        valueType = AddTopicResponse.class)
public class Protocol12AddTopicResponseSerialiser extends AbstractAddTopicResponseSerialiser {

    public Protocol12AddTopicResponseSerialiser() {
        // For example, INCOMPATIBLE_PARENT is written as 7, the same byte as PERMISSIONS_FAILURE,
        // and EXCEEDED_LICENSE_LIMIT is written as 9, the same byte as UNEXPECTED_ERROR. Decoding
        // one byte can give only one reason, so these reasons are lost after a round trip.
        super(new EnumConverter.Builder<>(TopicAddFailReason.class)
                .bimap(1, TopicAddFailReason.EXISTS)
                .bimap(2, TopicAddFailReason.EXISTS_MISMATCH)
                .bimap(3, TopicAddFailReason.INVALID_NAME)
                .bimap(4, TopicAddFailReason.INVALID_DETAILS)
                .bimap(7, TopicAddFailReason.PERMISSIONS_FAILURE)
                .bimap(8, TopicAddFailReason.INITIALISE_ERROR)
                .bimap(9, TopicAddFailReason.UNEXPECTED_ERROR)
                .bimap(10, TopicAddFailReason.CLUSTER_REPARTITION)
                .map(TopicAddFailReason.EXCEEDED_LICENSE_LIMIT, 9)
                .map(TopicAddFailReason.INCOMPATIBLE_PARENT, 7)
                .map(TopicAddFailReason.INCOMPATIBLE_MASTER, 7)
                .map(TopicAddFailReason.EXISTS_INCOMPATIBLE, 7)
                .build());
    }
}
