/*
 * Binds the "protocol27-apply-json-patch-request" spec to ApplyJSONPatchRequest. It differs from
 * the unversioned and protocol 26 serialisers of this value type only in its spec name and its
 * constraint serialiser type.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link ApplyJSONPatchRequest} instances from protocol 27.
 */
@Immutable
@CommandSerialiser(spec = "protocol27-apply-json-patch-request", valueType = ApplyJSONPatchRequest.class)
public final class Protocol27ApplyJSONPatchRequestSerialiser extends AbstractApplyJSONPatchRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the update constraint serialiser
     */
    public Protocol27ApplyJSONPatchRequestSerialiser(Protocol27UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The protocol 27 constraint serialiser is the only part this class adds. All request
        // handling stays in the superclass.
        super(updateConstraintSerialiser);
    }
}
