/*
 * Protocol 27 form of the shared create-update-stream request encoding. Apart from its spec name,
 * it only picks the constraint serialiser and leaves reading and writing to the abstract base.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link CreateUpdateStreamRequest} instances from protocol 27.
 */
@Immutable
@CommandSerialiser(spec = "protocol27-create-update-stream-request", valueType = CreateUpdateStreamRequest.class)
public final class Protocol27CreateUpdateStreamRequestSerialiser extends AbstractCreateUpdateStreamRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol27CreateUpdateStreamRequestSerialiser(Protocol27UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The protocol 26 variant differs only here, passing Protocol26UpdateConstraintSerialiser
        // instead.
        super(updateConstraintSerialiser);
    }
}
