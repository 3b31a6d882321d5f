/*
 * Encodes an UpdateStreamAddTopicRequest as path string, full topic specification, then update
 * constraint, and decodes it in the same order. Both nested fields go through serialisers passed
 * to the constructor, so this class only fixes the field order and the framing of the path. write
 * and readUnchecked must be changed together, or every field after the first mismatch is misread.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateStreamAddTopicRequest} instances.
 */
@Immutable
abstract class AbstractUpdateStreamAddTopicRequestSerialiser
    extends AbstractSerialiser<UpdateStreamAddTopicRequest> {

    /**
     * Writes and reads the whole topic specification as one nested field, placed between the path
     * and the constraint.
     */
    private final Serialiser<TopicSpecification> theSpecificationSerialiser;
    /**
     * Writes and reads the constraint, always the last field of this request.
     */
    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    AbstractUpdateStreamAddTopicRequestSerialiser(
        Protocol14TopicSpecificationSerialiser specificationSerialiser,
        UpdateConstraintSerialiser updateConstraintSerialiser) {

        // Both delegates are stored once and never replaced, so the same instances serve every
        // write and read on this serialiser.
        theSpecificationSerialiser = specificationSerialiser;
        theUpdateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public final void write(OutputStream out, UpdateStreamAddTopicRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        // The specification is written here, after the path, because readUnchecked reads it
        // immediately after the path string.
        theSpecificationSerialiser.write(out, value.getTopicSpecification());
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected final UpdateStreamAddTopicRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicSpecification specification = theSpecificationSerialiser.read(in);
        final UpdateConstraint constraint = theUpdateConstraintSerialiser.read(in);
        // The request is built only after all three fields are read, so a failure in any delegate
        // throws IOException and no partly filled request is created.
        return new UpdateStreamAddTopicRequest(path, specification, constraint);
    }
}
