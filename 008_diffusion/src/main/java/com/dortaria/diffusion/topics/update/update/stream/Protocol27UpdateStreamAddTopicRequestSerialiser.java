/*
 * Protocol 27 form of the shared request encoding that adds a topic and creates its update stream.
 * Topic specifications still use the protocol 14 serialiser, the same as the protocol 26 and
 * unversioned variants. Constraints use the protocol 27 serialiser, and the abstract base does all
 * reading and writing.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link UpdateStreamAddTopicRequest} instances from protocol 27.
 */
@Immutable
@CommandSerialiser(spec = "protocol27-update-stream-add-topic-request", valueType = UpdateStreamAddTopicRequest.class)
public final class Protocol27UpdateStreamAddTopicRequestSerialiser extends AbstractUpdateStreamAddTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification serialiser
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol27UpdateStreamAddTopicRequestSerialiser(Protocol14TopicSpecificationSerialiser specificationSerialiser,
        Protocol27UpdateConstraintSerialiser updateConstraintSerialiser) {
        // Arguments go to the base in the same order in every variant: specification serialiser
        // first, then constraint serialiser.
        super(specificationSerialiser, updateConstraintSerialiser);
    }
}
