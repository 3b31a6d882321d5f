/*
 * Encodes a set-topic request as a path, a one-byte topic type code, the value bytes and an update
 * constraint, and decodes the same fields in the same order. One static converter maps topic types
 * to and from bytes for all instances. The constraint serialiser passed at construction is used by
 * both write and readUnchecked.
 */
package com.dortaria.diffusion.topics.update.conditional;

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
 * Base class for {@link SetTopicRequestSerialiser}.
 *
 */
@Immutable
@SuppressWarnings("unchecked")
abstract class AbstractSetTopicRequestSerialiser extends AbstractSerialiser<SetTopicRequest> {

    /**
     * Built once from the TOPIC_TYPES_WITH_UNKNOWN_CODE table and shared by every instance, so
     * writing and reading use the same mapping between TopicType values and byte codes.
     */
    private static final EnumConverter<TopicType> TOPIC_TYPES =
            TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE.converter();

    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    AbstractSetTopicRequestSerialiser(
        UpdateConstraintSerialiser updateConstraintSerialiser
    ) {
        theUpdateConstraintSerialiser =  updateConstraintSerialiser;
    }

    @Override
    public final void write(OutputStream out, SetTopicRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        // The type takes a single byte, which readUnchecked reads back with readByte before the
        // value array.
        EncodedDataCodec.writeByte(out, TOPIC_TYPES.toByte(value.getTopicType()));
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArrayInternal());
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected final SetTopicRequest readUnchecked(InputStream in) throws IOException {
        String path = EncodedDataCodec.readString(in);
        TopicType topicType = TOPIC_TYPES.fromByte(EncodedDataCodec.readByte(in));
        byte[] bytes = EncodedDataCodec.readByteArray(in);
        UpdateConstraint constraint = theUpdateConstraintSerialiser.read(in);
        // The arguments follow SetTopicRequest's constructor order: path, type, value, constraint.
        return new SetTopicRequest(path, topicType, IBytes.toIBytes(bytes), constraint);
    }
}
