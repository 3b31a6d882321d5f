/*
 * Binds the create-update-stream-and-set request type to its command spec. It declares no read or
 * write of its own, so all encoding is inherited from
 * AbstractCreateUpdateStreamAndSetRequestSerialiser.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link CreateUpdateStreamAndSetRequest} instances.
 */
@Immutable
@CommandSerialiser(spec = "create-update-stream-and-set-request", valueType = CreateUpdateStreamAndSetRequest.class)
public final class CreateUpdateStreamAndSetRequestSerialiser extends AbstractCreateUpdateStreamAndSetRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public CreateUpdateStreamAndSetRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The only dependency is handed straight to the parent constructor.
        super(updateConstraintSerialiser);
    }
}
