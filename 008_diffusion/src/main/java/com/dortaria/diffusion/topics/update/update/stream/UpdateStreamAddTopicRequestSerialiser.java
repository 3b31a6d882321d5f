/*
 * Unversioned form of the add-topic request encoding. It shares the abstract base with the
 * protocol 26 and 27 classes and differs only in taking the plain UpdateConstraintSerialiser.
 * Topic specifications are still handled by the protocol 14 serialiser.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link UpdateStreamAddTopicRequest} instances.
 */
@Immutable
@CommandSerialiser(spec = "update-stream-add-topic-request", valueType = UpdateStreamAddTopicRequest.class)
public final class UpdateStreamAddTopicRequestSerialiser extends AbstractUpdateStreamAddTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification serialiser
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public UpdateStreamAddTopicRequestSerialiser(Protocol14TopicSpecificationSerialiser specificationSerialiser,
        UpdateConstraintSerialiser updateConstraintSerialiser) {
        // Same argument order as the versioned variants, with the specification serialiser first.
        super(specificationSerialiser, updateConstraintSerialiser);
    }
}
