/*
 * Keeps the parent's partial JSON framing but widens each condition to three parts: the operator
 * ordinal, the value type ordinal and the value bytes. This lets conditions other than IS, and
 * typed comparisons, be carried. Reading reuses the range-checked decoders of the protocol 26
 * topic value serialiser, so both kinds of constraint reject the same unknown codes.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint.Operator;
import com.dortaria.diffusion.constraints.PartialJSONImpl.JSONCondition;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for partial JSON constraints from protocol 26, where each
 * condition carries its operator and value type before the value bytes.
 */
@Immutable
final class Protocol26PartialJSONSerialiser extends PartialJSONSerialiser {

    /**
     * Constructor.
     *
     * @param dataTypes the registered data types
     */
    Protocol26PartialJSONSerialiser(DataTypes dataTypes) {
        super(dataTypes);
    }

    @Override
    void writeCondition(OutputStream out, JSONCondition condition) throws IOException {
        // Ordinals tie the wire codes to the declaration order of Operator and
        // ConstraintValueType, so reordering either enum changes the encoding.
        EncodedDataCodec.writeByte(out, (byte) condition.getOperator().ordinal());
        EncodedDataCodec.writeByte(out, (byte) condition.getValueType().ordinal());
        EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(condition.getBytes()));
    }

    @Override
    JSONCondition readCondition(InputStream in) throws IOException {
        final Operator operator = Protocol26TopicValueConstraintSerialiser.readOperator(in);
        final ConstraintValueType valueType = Protocol26TopicValueConstraintSerialiser.readValueType(in);
        return new JSONCondition(operator, valueType, IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
