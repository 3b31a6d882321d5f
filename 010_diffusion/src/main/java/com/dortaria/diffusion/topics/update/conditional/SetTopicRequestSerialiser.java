/*
 * Binds the "set-topic-request" spec to SetTopicRequest. All behaviour is inherited, and this
 * class only passes in its constraint serialiser.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link SetTopicRequest} instances.
 */
@Immutable
@CommandSerialiser(spec = "set-topic-request", valueType = SetTopicRequest.class)
public final class SetTopicRequestSerialiser extends AbstractSetTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public SetTopicRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The protocol 26 and 27 variants take their own constraint serialiser classes here
        // instead.
        super(updateConstraintSerialiser);
    }
}
