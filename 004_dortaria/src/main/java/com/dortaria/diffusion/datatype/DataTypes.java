package com.dortaria.diffusion.datatype;

import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.json.JSONDataType;

/**
 * A specifier of supported data types.
 */
public interface DataTypes {

    /**
     * The JSON data type.
     *
     * @return JSON data type.
     */
    JSONDataType json();

    /**
     * The binary data type.
     *
     * @return Binary data type.
     */
    BinaryDataType binary();

    /**
     * The string data type.
     *
     * @return String data type.
     */
    DataType<String> string();

    /**
     * The int64 data type.
     *
     * @return Int64 data type.
     */
    DataType<Long> int64();

    /**
     * The double data type.
     *
     * @return Double data type.
     */
    DataType<Double> doubleFloat();

    /**
     * Look up a data type with the specified name.
     *
     * @param typeName  The data type name.
     * @return A non-null data type.
     * @throws IllegalArgumentException  If the data type is not found.
     */
    DataType<?> getByName(String typeName);

    /**
     * Look up a data type that accepts the specified value class.
     *
     * @param valueClass  The type of the values.
     * @return A non-null data type.
     * @throws IllegalArgumentException  If the value class is not found.
     */
    <V> DataType<V> getByClass(Class<V> valueClass);

    /**
     * Check that values of a class can be read by a data type.
     *
     * @param valueClass the value class
     * @throws IllegalArgumentException if no data type reads values of the class
     */
    default void validateValueClass(Class<?> valueClass) throws IllegalArgumentException {
        getByClass(valueClass);
    }
}
