/*
 * Binds the "protocol26-set-topic-request" spec to SetTopicRequest. It differs from the
 * unversioned SetTopicRequest serialiser only in its spec name and the constraint serialiser type
 * it requires.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link SetTopicRequest} instances from protocol 26.
 */
@Immutable
@CommandSerialiser(spec = "protocol26-set-topic-request", valueType = SetTopicRequest.class)
public final class Protocol26SetTopicRequestSerialiser extends AbstractSetTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol26SetTopicRequestSerialiser(Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The required type is Protocol26UpdateConstraintSerialiser, and the superclass does all
        // the work with it.
        super(updateConstraintSerialiser);
    }
}
