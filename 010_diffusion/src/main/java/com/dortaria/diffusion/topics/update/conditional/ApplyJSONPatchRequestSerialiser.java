/*
 * Binds the "apply-json-patch-request" spec to ApplyJSONPatchRequest. Everything else is
 * inherited, and this class only supplies the constraint serialiser.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link ApplyJSONPatchRequest} instances.
 */
@Immutable
@CommandSerialiser(spec = "apply-json-patch-request", valueType = ApplyJSONPatchRequest.class)
public final class ApplyJSONPatchRequestSerialiser extends AbstractApplyJSONPatchRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public ApplyJSONPatchRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The protocol 26 and 27 variants take their own constraint serialiser type here instead.
        super(updateConstraintSerialiser);
    }
}
