/*
 * Binds the create-update-stream request type to its command spec. With no read or write of its
 * own, all encoding comes from AbstractCreateUpdateStreamRequestSerialiser.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link CreateUpdateStreamRequest} instances.
 */
@Immutable
@CommandSerialiser(spec = "create-update-stream-request", valueType = CreateUpdateStreamRequest.class)
public final class CreateUpdateStreamRequestSerialiser extends AbstractCreateUpdateStreamRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public CreateUpdateStreamRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The update constraint serialiser is passed unchanged to the parent constructor.
        super(updateConstraintSerialiser);
    }
}
