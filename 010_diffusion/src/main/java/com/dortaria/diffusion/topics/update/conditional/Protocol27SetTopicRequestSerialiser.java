/*
 * Binds the "protocol27-set-topic-request" spec to SetTopicRequest. It differs from the
 * unversioned and protocol 26 SetTopicRequest serialisers only in its spec name and its constraint
 * serialiser type.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link SetTopicRequest} instances from protocol 27.
 */
@Immutable
@CommandSerialiser(spec = "protocol27-set-topic-request", valueType = SetTopicRequest.class)
public final class Protocol27SetTopicRequestSerialiser extends AbstractSetTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol27SetTopicRequestSerialiser(Protocol27UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The required type is Protocol27UpdateConstraintSerialiser, and the superclass does all
        // the work with it.
        super(updateConstraintSerialiser);
    }
}
