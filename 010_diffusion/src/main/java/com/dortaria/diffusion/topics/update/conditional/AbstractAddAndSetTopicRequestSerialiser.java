/*
 * Encodes an add-and-set-topic request to a byte stream and decodes it back. It writes and reads
 * four fields in one fixed order: path, topic specification, value bytes and update constraint.
 * The two field serialisers are given at construction and used in both directions. Because write
 * and readUnchecked are final, subclasses inherit the format unchanged.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Base class for {@link AddAndSetTopicRequestSerialiser}.
 *
 */
@Immutable
@SuppressWarnings("unchecked")
abstract class AbstractAddAndSetTopicRequestSerialiser extends AbstractSerialiser<AddAndSetTopicRequest> {

    private final Serialiser<TopicSpecification> theSpecificationSerialiser;
    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    /**
     * Takes the concrete specification and constraint serialisers but stores them only as the
     * generic Serialiser interface, so write and readUnchecked rely on nothing beyond that
     * contract.
     */
    AbstractAddAndSetTopicRequestSerialiser(
            Protocol14TopicSpecificationSerialiser specificationSerialiser,
            UpdateConstraintSerialiser updateConstraintSerialiser) {

        theSpecificationSerialiser = specificationSerialiser;
        theUpdateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public final void write(OutputStream out, AddAndSetTopicRequest value) throws IOException {
        // The order of these four writes is the wire format, and readUnchecked must consume the
        // fields in exactly this order. Otherwise each later field is decoded from the wrong
        // bytes.
        EncodedDataCodec.writeString(out, value.getPath());
        theSpecificationSerialiser.write(out, value.getTopicSpecification());
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArrayInternal());
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected final AddAndSetTopicRequest readUnchecked(InputStream in) throws IOException {
        String path = EncodedDataCodec.readString(in);
        TopicSpecification specification = theSpecificationSerialiser.read(in);
        byte[] bytes = EncodedDataCodec.readByteArray(in);
        UpdateConstraint constraint = theUpdateConstraintSerialiser.read(in);
        // The arguments follow the constructor's order, with the raw bytes wrapped back into
        // IBytes.
        return new AddAndSetTopicRequest(path, specification, IBytes.toIBytes(bytes), constraint);
    }
}
