/*
 * Writes and reads a CreateUpdateStreamRequest as three fields in a fixed order: path string,
 * one-byte topic type code, then the update constraint through the injected constraint serialiser.
 * No value bytes are sent, unlike the create-and-set form. The read side must consume fields in
 * exactly the order the write side emits them, since nothing else marks where one field ends and
 * the next begins.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link CreateUpdateStreamRequest} instances.
 */
@Immutable
abstract class AbstractCreateUpdateStreamRequestSerialiser
    extends AbstractSerialiser<CreateUpdateStreamRequest> {

    /**
     * A static converter shared by write and read turns a topic type into its one-byte code and
     * back, so both directions agree on the mapping.
     */
    private final static EnumConverter<TopicType> TOPIC_TYPES =
            TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE.converter();

    /**
     * Set once in the constructor and used for the trailing constraint field in both directions.
     */
    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    AbstractCreateUpdateStreamRequestSerialiser(
        UpdateConstraintSerialiser updateConstraintSerialiser) {
        theUpdateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public final void write(OutputStream out, CreateUpdateStreamRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeByte(out, TOPIC_TYPES.toByte(value.getTopicType()));
        // The constraint must come after the type byte, because readUnchecked reads path, then
        // type, then constraint.
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected final CreateUpdateStreamRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicType topicType = TOPIC_TYPES.fromByte(EncodedDataCodec.readByte(in));
        final UpdateConstraint constraint = theUpdateConstraintSerialiser.read(in);
        // The rebuilt request gets exactly the three decoded fields. A stream that ends early
        // fails inside the codec or constraint reads before this point is reached.
        return new CreateUpdateStreamRequest(path, topicType, constraint);
    }
}
