package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link AddAndSetTopicRequest} instances from protocol 27.
 */
@Immutable
@CommandSerialiser(spec = "protocol27-add-and-set-topic-request", valueType = AddAndSetTopicRequest.class)
public final class Protocol27AddAndSetTopicRequestSerialiser extends AbstractAddAndSetTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification serialiser
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol27AddAndSetTopicRequestSerialiser(Protocol14TopicSpecificationSerialiser specificationSerialiser,
        Protocol27UpdateConstraintSerialiser updateConstraintSerialiser) {
        super(specificationSerialiser, updateConstraintSerialiser);
    }
}
