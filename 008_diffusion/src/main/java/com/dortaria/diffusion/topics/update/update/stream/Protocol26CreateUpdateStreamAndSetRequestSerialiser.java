/*
 * Protocol 26 form of the shared create-stream-and-set request encoding. The class adds only its
 * spec name and its choice of constraint serialiser. All reading and writing come from the
 * abstract base.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link CreateUpdateStreamAndSetRequest} instances from protocol 26.
 */
@Immutable
@CommandSerialiser(spec = "protocol26-create-update-stream-and-set-request", valueType = CreateUpdateStreamAndSetRequest.class)
public final class Protocol26CreateUpdateStreamAndSetRequestSerialiser extends AbstractCreateUpdateStreamAndSetRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol26CreateUpdateStreamAndSetRequestSerialiser(Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {
        // Only the constraint serialiser type differs from the protocol 27 variant, which passes
        // Protocol27UpdateConstraintSerialiser.
        super(updateConstraintSerialiser);
    }
}
