/*
 * Binds the "add-and-set-topic-request" spec to AddAndSetTopicRequest and has no logic of its own.
 * Both serialisers go unchanged to the shared abstract superclass, so the encoding and decoding
 * live there.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link AddAndSetTopicRequest} instances.
 */
@Immutable
@CommandSerialiser(spec = "add-and-set-topic-request", valueType = AddAndSetTopicRequest.class)
public final class AddAndSetTopicRequestSerialiser extends AbstractAddAndSetTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification serialiser
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public AddAndSetTopicRequestSerialiser(Protocol14TopicSpecificationSerialiser specificationSerialiser,
        UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The protocol 26 and 27 serialisers for this value type differ from this class only in
        // their spec name and in the constraint serialiser type their constructor accepts.
        super(specificationSerialiser, updateConstraintSerialiser);
    }
}
