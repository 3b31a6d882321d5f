/*
 * Converts a CreateUpdateStreamAndSetRequest to and from a byte stream in a fixed field order:
 * path string, one-byte topic type code, value bytes, then the update constraint through the
 * injected constraint serialiser. write and readUnchecked must stay mirror images, because the
 * reader recovers each field only by calling the matching codec method in the same sequence. The
 * instance keeps no mutable state: the converter is static and the constraint serialiser is fixed
 * at construction.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link CreateUpdateStreamAndSetRequest} instances.
 */
@Immutable
abstract class AbstractCreateUpdateStreamAndSetRequestSerialiser
    extends AbstractSerialiser<CreateUpdateStreamAndSetRequest> {

    /**
     * One converter handles both directions, topic type to byte code in write and byte code back
     * to topic type in read, so the two sides use the same code table.
     */
    private static final EnumConverter<TopicType> TOPIC_TYPES =
        TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE.converter();

    /**
     * Handles the final field in both directions. It is held through the generic Serialiser
     * interface, though it is supplied as an UpdateConstraintSerialiser.
     */
    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    AbstractCreateUpdateStreamAndSetRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {
        theUpdateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public final void write(OutputStream out, CreateUpdateStreamAndSetRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeByte(out, TOPIC_TYPES.toByte(value.getTopicType()));
        // The value goes out as one byte array so the reader can take it back with a single
        // readByteArray call, whatever its length.
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArrayInternal());
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected final CreateUpdateStreamAndSetRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicType topicType = TOPIC_TYPES.fromByte(EncodedDataCodec.readByte(in));
        final byte[] value = EncodedDataCodec.readByteArray(in);
        // The constraint is read last because write emits it last. Reordering either method alone
        // would shift every later field and misread the stream.
        final UpdateConstraint constraint = theUpdateConstraintSerialiser.read(in);
        // The raw array is wrapped back into IBytes so the rebuilt request holds the same kind of
        // value that write took from it.
        return new CreateUpdateStreamAndSetRequest(
                path, topicType, IBytes.toIBytes(value), constraint);
    }
}
