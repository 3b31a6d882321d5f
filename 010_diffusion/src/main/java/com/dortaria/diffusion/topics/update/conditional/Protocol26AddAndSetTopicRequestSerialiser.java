package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link AddAndSetTopicRequest} instances from protocol 26.
 */
@Immutable
@CommandSerialiser(spec = "protocol26-add-and-set-topic-request", valueType = AddAndSetTopicRequest.class)
public final class Protocol26AddAndSetTopicRequestSerialiser extends AbstractAddAndSetTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification serialiser
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol26AddAndSetTopicRequestSerialiser(Protocol14TopicSpecificationSerialiser specificationSerialiser,
        Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {
        super(specificationSerialiser, updateConstraintSerialiser);
    }
}
