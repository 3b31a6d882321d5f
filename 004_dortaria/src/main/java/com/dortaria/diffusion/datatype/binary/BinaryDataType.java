/*
 * Binary data type interface: on top of DataType it offers a delta type for Binary values and
 * reading a Binary from a whole byte array or from a slice of one.
 */
package com.dortaria.diffusion.datatype.binary;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;

/**
 * A data type specifier for binary data.
 */
public interface BinaryDataType extends DataType<Binary> {

    DeltaType<Binary, BinaryDelta> binaryDeltaType();

    Binary readValue(byte[] bytes, int off, int len) throws IndexOutOfBoundsException;

    Binary readValue(byte[] bytes);

}
