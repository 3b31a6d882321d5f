/*
 * Protocol 27 form of the shared create-stream-and-set request encoding. The class adds only its
 * spec name and its choice of constraint serialiser. All reading and writing come from the
 * abstract base.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link CreateUpdateStreamAndSetRequest} instances from protocol 27.
 */
@Immutable
@CommandSerialiser(spec = "protocol27-create-update-stream-and-set-request", valueType = CreateUpdateStreamAndSetRequest.class)
public final class Protocol27CreateUpdateStreamAndSetRequestSerialiser extends AbstractCreateUpdateStreamAndSetRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol27CreateUpdateStreamAndSetRequestSerialiser(Protocol27UpdateConstraintSerialiser updateConstraintSerialiser) {
        // Only the constraint serialiser type differs from the protocol 26 variant, which passes
        // Protocol26UpdateConstraintSerialiser.
        super(updateConstraintSerialiser);
    }
}
