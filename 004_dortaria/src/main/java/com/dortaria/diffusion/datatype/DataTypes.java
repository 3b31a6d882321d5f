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
    <V> DataType<? extends V> getByClass(Class<V> valueClass);
}
