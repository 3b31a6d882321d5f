/*
 * Protocol 26 form of the shared request encoding that adds a topic and creates its update stream.
 * Topic specifications use the protocol 14 serialiser, as in the protocol 27 and unversioned
 * variants. Constraints use the protocol 26 serialiser, and the abstract base does all reading and
 * writing.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link UpdateStreamAddTopicRequest} instances from protocol 26.
 */
@Immutable
@CommandSerialiser(spec = "protocol26-update-stream-add-topic-request", valueType = UpdateStreamAddTopicRequest.class)
public final class Protocol26UpdateStreamAddTopicRequestSerialiser extends AbstractUpdateStreamAddTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification serialiser
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol26UpdateStreamAddTopicRequestSerialiser(Protocol14TopicSpecificationSerialiser specificationSerialiser,
        Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {
        // Arguments go to the base in the same order in every variant: specification serialiser
        // first, then constraint serialiser.
        super(specificationSerialiser, updateConstraintSerialiser);
    }
}
