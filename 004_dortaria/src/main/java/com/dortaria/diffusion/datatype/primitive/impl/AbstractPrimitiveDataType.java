package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.mqtt.MQTTUTF8;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the data types whose values are single CBOR scalars. They accept {@code null}
 * values, written as CBOR null, and have no delta types.
 *
 * @param <V> the value type
 */
abstract class AbstractPrimitiveDataType<V> implements DataType<V> {

    private final String typeName;
    private final Class<V> valueClass;

    AbstractPrimitiveDataType(String typeName, Class<V> valueClass) {
        this.typeName = typeName;
        this.valueClass = valueClass;
    }

    @Override
    public final String getTypeName() {
        return typeName;
    }

    @Override
    public final void writeValue(V value, OutputStream out) throws IOException {
        if (value == null) {
            CborCodec.encodeNull(out);
        }
        else {
            writeNonNull(value, out);
        }
    }

    /**
     * Write a value that is not null.
     */
    abstract void writeNonNull(V value, OutputStream out) throws IOException;

    @Override
    public final V readValue(byte[] bytes) throws InvalidDataException {
        return readValue(bytes, 0, bytes.length);
    }

    @Override
    public final V readValue(Bytes bytes) throws InvalidDataException {
        return readValue(bytes.toByteArray());
    }

    @Override
    public final <T> boolean canReadAs(Class<T> classOfT) {
        return classOfT.isAssignableFrom(valueClass) || classOfT == MQTTUTF8.class;
    }

    @Override
    public final <T> T readAs(Class<T> classOfT, byte[] bytes, int offset, int length) throws InvalidDataException {
        if (classOfT == MQTTUTF8.class) {
            // The value's text (a string itself, a number as JSON), as an MQTT PUBLISH payload carries it
            return classOfT.cast(new MQTTUTF8(
                String.valueOf(readValue(bytes, offset, length)).getBytes(StandardCharsets.UTF_8)));
        }
        return DataType.super.readAs(classOfT, bytes, offset, length);
    }

    @Override
    public final void validate(V value) throws InvalidDataException {
        // Every value of the value class, and null, can be written.
    }

    @Override
    public final DeltaType<? extends V, ?> deltaType(String name) {
        throw new IllegalArgumentException("Unknown delta type '" + name + "'");
    }

    @Override
    public final <D> DeltaType<? extends V, ? extends D> deltaType(Class<D> deltaClass) {
        throw new IllegalArgumentException("No delta type for " + deltaClass);
    }

    @Override
    public final String toString() {
        return typeName;
    }
}
