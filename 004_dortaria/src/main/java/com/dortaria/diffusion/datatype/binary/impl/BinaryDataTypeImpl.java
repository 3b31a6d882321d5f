/*
 * Binary data type whose values are BinaryImpl byte ranges. Reading goes through the shared delta
 * type that BinaryImpl holds, and writing copies a value's bytes to the stream. That delta type is
 * the only one it has, found either by its name or by any class that BinaryDelta can be assigned
 * to.
 */
package com.dortaria.diffusion.datatype.binary.impl;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Representation of a binary data type. Delta represented with a {@link BinaryDeltaType} binary diff.
 *
 */
public class BinaryDataTypeImpl implements BinaryDataType {

    @Override
    public String getTypeName() {
        return "binary";
    }

    @Override
    public Binary readValue(Bytes bytes)
        throws InvalidDataException {
        return readValue(bytes.toByteArray());
    }

    @Override
    public Binary readValue(byte[] bytes) {
        return readValue(bytes, 0, bytes.length);
    }

    /**
     * Both other readValue overloads end here, passing either the whole array or the Bytes content
     * as the range.
     */
    @Override
    public Binary readValue(byte[] bytes, int offset, int length) {
        return binaryDeltaType().readValue(bytes, offset, length);
    }

    @Override
    public void writeValue(Binary value, OutputStream out)
        throws IOException {
        value.copyTo(out);
    }

    @Override
    public <T> boolean canReadAs(Class<T> classOfT) {
        // True for Binary and for every supertype of it, such as Object, because the check asks
        // whether Binary can be assigned to the requested class.
        return classOfT.isAssignableFrom(Binary.class);
    }

    @Override
    public void validate(Binary value)
        throws InvalidDataException {
    }

    @Override
    public DeltaType<? extends Binary, ?> deltaType(String name) {
        // Only the name of the single binary delta type matches; any other name, including null,
        // throws.
        if (binaryDeltaType().getName().equals(name)) {
            return binaryDeltaType();
        }
        throw new IllegalArgumentException("Unknown delta type '" + name + "'");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D> DeltaType<Binary, D> deltaType(Class<D> deltaClass) {
        // Accepts BinaryDelta or any supertype of it, and returns the single delta type for all of
        // them.
        if (deltaClass.isAssignableFrom(BinaryDelta.class)) {
            return (DeltaType<Binary, D>) binaryDeltaType();
        }
        throw new IllegalArgumentException("No delta type for " + deltaClass);
    }

    @Override
    public BinaryDeltaType<Binary, BinaryImpl> binaryDeltaType() {
        // The static instance from BinaryImpl, so every caller and every value share one delta
        // type.
        return BinaryImpl.BINARY_DELTA_TYPE;
    }

    @Override
    public DeltaType<Bytes, BinaryDelta> serializedBinaryDeltaType() {
        // The binary delta of the serialised values, as the data types built on AbstractDataType have.
        return BytesDataType.INSTANCE.serializedBinaryDeltaType();
    }
}
