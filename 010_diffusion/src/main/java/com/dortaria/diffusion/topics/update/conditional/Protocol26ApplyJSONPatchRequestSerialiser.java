/*
 * Binds the "protocol26-apply-json-patch-request" spec to ApplyJSONPatchRequest. It differs from
 * the unversioned serialiser of this value type only in its spec name and its constraint
 * serialiser type.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link ApplyJSONPatchRequest} instances from protocol 26.
 */
@Immutable
@CommandSerialiser(spec = "protocol26-apply-json-patch-request", valueType = ApplyJSONPatchRequest.class)
public final class Protocol26ApplyJSONPatchRequestSerialiser extends AbstractApplyJSONPatchRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol26ApplyJSONPatchRequestSerialiser(Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The protocol 26 constraint serialiser is the only part this class adds. All request
        // handling stays in the superclass.
        super(updateConstraintSerialiser);
    }
}
