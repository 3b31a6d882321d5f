/*
 * Encodes a topic value constraint as one byte for the operator ordinal, one byte for the value
 * type ordinal, then the value as a byte array. readOperator and readValueType are shared static
 * helpers, also used by the protocol 26 partial JSON serialiser. They map a byte back to its enum
 * constant through the cached values() arrays.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint.Operator;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicValueConstraint}s from protocol 26: the
 * operator, the value type and the value bytes.
 */
@Immutable
final class Protocol26TopicValueConstraintSerialiser extends AbstractSerialiser<TopicValueConstraint> {

    /**
     * Cached once because values() returns a new array on every call; the index of each constant
     * equals the ordinal that write emits.
     */
    private static final Operator[] OPERATORS = Operator.values();
    private static final ConstraintValueType[] VALUE_TYPES = ConstraintValueType.values();

    @Override
    public void write(OutputStream out, TopicValueConstraint value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.getOperator().ordinal());
        EncodedDataCodec.writeByte(out, (byte) value.getValueType().ordinal());
        EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(value.getBytes()));
    }

    @Override
    protected TopicValueConstraint readUnchecked(InputStream in) throws IOException {
        final Operator operator = readOperator(in);
        final ConstraintValueType valueType = readValueType(in);
        return new TopicValueConstraint(operator, valueType, IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }

    /**
     * @throws IOException if the byte names no operator
     */
    static Operator readOperator(InputStream in) throws IOException {
        final int i = EncodedDataCodec.readByte(in);
        // The bounds check turns a byte that names no constant, such as a negative value or one
        // past the last constant, into an IOException rather than an
        // ArrayIndexOutOfBoundsException.
        if (i < 0 || i >= OPERATORS.length) {
            throw new IOException("Unknown operator: " + i);
        }
        return OPERATORS[i];
    }

    /**
     * @throws IOException if the byte names no value type
     */
    static ConstraintValueType readValueType(InputStream in) throws IOException {
        final int i = EncodedDataCodec.readByte(in);
        if (i < 0 || i >= VALUE_TYPES.length) {
            throw new IOException("Unknown value type: " + i);
        }
        return VALUE_TYPES[i];
    }
}
