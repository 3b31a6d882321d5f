/*
 * Protocol 26 form of the shared create-update-stream request encoding. Apart from its spec name,
 * it only picks the constraint serialiser and leaves reading and writing to the abstract base.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link CreateUpdateStreamRequest} instances from protocol 26.
 */
@Immutable
@CommandSerialiser(spec = "protocol26-create-update-stream-request", valueType = CreateUpdateStreamRequest.class)
public final class Protocol26CreateUpdateStreamRequestSerialiser extends AbstractCreateUpdateStreamRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol26CreateUpdateStreamRequestSerialiser(Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The protocol 27 variant differs only here, passing Protocol27UpdateConstraintSerialiser
        // instead.
        super(updateConstraintSerialiser);
    }
}
