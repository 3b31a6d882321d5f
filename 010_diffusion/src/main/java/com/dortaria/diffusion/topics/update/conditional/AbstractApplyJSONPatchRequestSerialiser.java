/*
 * Encodes a JSON patch request as a path string, a patch string and an update constraint, and
 * decodes it by reading the same three fields in the same order. The constraint serialiser given
 * at construction is the only state and serves both directions.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Base class for {@link ApplyJSONPatchRequestSerialiser}.
 *
 */
@Immutable
@SuppressWarnings("unchecked")
abstract class AbstractApplyJSONPatchRequestSerialiser extends AbstractSerialiser<ApplyJSONPatchRequest> {

    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    AbstractApplyJSONPatchRequestSerialiser(
        UpdateConstraintSerialiser updateConstraintSerialiser
    ) {
        theUpdateConstraintSerialiser =  updateConstraintSerialiser;
    }

    @Override
    public final void write(OutputStream out, ApplyJSONPatchRequest value) throws IOException {
        // Path and patch are both plain strings, so swapping these two writes would still decode
        // without error, but with the two values exchanged. Keep them matched to readUnchecked.
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeString(out, value.getPatch());
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected final ApplyJSONPatchRequest readUnchecked(InputStream in) throws IOException {
        String path = EncodedDataCodec.readString(in);
        String patch = EncodedDataCodec.readString(in);
        UpdateConstraint constraint = theUpdateConstraintSerialiser.read(in);
        return new ApplyJSONPatchRequest(path, patch, constraint);
    }
}
