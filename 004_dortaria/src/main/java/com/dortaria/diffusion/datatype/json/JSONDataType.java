package com.dortaria.diffusion.datatype.json;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;

/**
 * Interface for the JSON data type.
 */
public interface JSONDataType extends DataType<JSON> {
    /**
     * Parses a {@link String JSON string} and converts it into a {@link JSON} object.
     *
     * @param json - the string containing the JSON
     * @return the {@link JSON} object for the string
     * @throws InvalidDataException if the string is not valid JSON data
     */
    JSON fromJsonString(String json) throws InvalidDataException;
    
    /**
     * Read a value from the given byte array.
     *
     * @param in receives the value byte soup
     * @param offset the start of the byte soup in the byte array
     * @param length the length of the byte soup to read
     * @return a new value read from {@code in}
     * @throws IndexOutOfBoundsException if {@code offset} and {@code length} do not fit {@code in}
     */
    @Override
    JSON readValue(byte[] in, int offset, int length) throws IndexOutOfBoundsException;

    /**
     * Read a value from the given byte array.
     * <p>
     * See {@link #readValue(byte[], int, int)} for important details.
     *
     * @param in receives the value byte soup
     * @return a new value read from {@code in}
     */
    @Override
    JSON readValue(byte[] in);
    
    /**
     * @return the JSON delta type
     */
    @Override
    DeltaType<JSON, BinaryDelta> binaryDeltaType();
}
