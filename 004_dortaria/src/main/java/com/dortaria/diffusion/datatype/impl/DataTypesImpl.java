/*
 * Serves as the registry of the value data types: one instance of each implementation is built per
 * factory object, and every accessor returns that same instance. Lookups by name compare against
 * each instance's own type name, and lookups by value class match on the class. The static helpers
 * map a data type, or its name, onto the matching topic type. A name or class that matches nothing
 * causes IllegalArgumentException rather than a null result.
 */
package com.dortaria.diffusion.datatype.impl;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.binary.impl.BinaryDataTypeImpl;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.DoubleDataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.Int64DataTypeImpl;
import com.dortaria.diffusion.datatype.primitive.impl.StringDataTypeImpl;
import com.dortaria.diffusion.datatype.recordv2.RecordV2DataType;
import com.dortaria.diffusion.datatype.recordv2.impl.RecordV2DataTypeImpl;

import net.jcip.annotations.Immutable;

/**
 * Object factory for {@link DataTypes}.
 */
@Immutable
public final class DataTypesImpl implements DataTypes {

    /**
     * Created eagerly and never reassigned, so repeated accessor calls or lookups yield identical
     * objects; recordV2 has no accessor here and is reachable only through getByName.
     */
    private final BinaryDataType binary = new BinaryDataTypeImpl();
    private final JSONDataType json = new JSONDataTypeImpl();
    private final DataType<String> string = new StringDataTypeImpl();
    private final DataType<Long> int64 = new Int64DataTypeImpl();
    private final DataType<Double> doubleFloat = new DoubleDataTypeImpl();
    private final RecordV2DataType recordV2 = new RecordV2DataTypeImpl();

    @Override
    public JSONDataType json() {
        return json;
    }

    @Override
    public BinaryDataType binary() {
        return binary;
    }

    @Override
    public DataType<String> string() {
        return string;
    }

    @Override
    public DataType<Long> int64() {
        return int64;
    }

    @Override
    public DataType<Double> doubleFloat() {
        return doubleFloat;
    }

    @Override
    public DataType<?> getByName(String typeName) {
        // Binary and JSON are tested first, then the remaining types in array order; the first
        // whose name equals typeName wins.
        if (binary.getTypeName().equals(typeName)) {
            return binary;
        }
        if (json.getTypeName().equals(typeName)) {
            return json;
        }
        for (DataType<?> type : new DataType<?>[] {string, int64, doubleFloat, recordV2}) {
            if (type.getTypeName().equals(typeName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown data type: " + typeName);
    }

    @Override
    public <V> DataType<V> getByClass(Class<V> valueType) {
        // JSON is tested before Binary, so a class assignable to both resolves to the JSON type.
        // These two use isAssignableFrom and accept subtypes, while String, Long, Double and Bytes
        // are compared by identity.
        if (JSON.class.isAssignableFrom(valueType)) {
            @SuppressWarnings("unchecked")
            DataType<V> result = (DataType<V>) json;
            return result;
        }
        else if (Binary.class.isAssignableFrom(valueType)) {
            @SuppressWarnings("unchecked")
            DataType<V> result = (DataType<V>) binary;
            return result;
        }
        else if (valueType == String.class || valueType == Long.class || valueType == Double.class) {
            // The chained conditional picks string for String, int64 for Long and otherwise
            // doubleFloat, which is right only because the enclosing test already limited
            // valueType to those three classes.
            @SuppressWarnings("unchecked")
            DataType<V> result =
                (DataType<V>) (valueType == String.class ? string : valueType == Long.class ? int64 : doubleFloat);
            return result;
        }
        else if (valueType == Bytes.class) {
            // Values of every data type, as their serialised bytes.
            @SuppressWarnings("unchecked")
            DataType<V> result = (DataType<V>) BytesDataType.INSTANCE;
            return result;
        }
        throw new IllegalArgumentException("No data type for " + valueType);
    }

    /**
     * @param typeName the name of a data type
     * @return the type of the topics whose values have the data type
     * @throws IllegalArgumentException if no topic type has values of the data type
     */
    public static TopicType toTopicType(String typeName) {
        // The value topic types are named as their data types, in upper case.
        switch (String.valueOf(typeName)) {
        // String.valueOf turns a null name into the text "null", so null reaches the default
        // branch and throws IllegalArgumentException instead of a NullPointerException from the
        // switch. Example: "record_v2" returns RECORD_V2, while "JSON" in upper case matches no
        // case and throws.
        case "json":
            return TopicType.JSON;
        case "binary":
            return TopicType.BINARY;
        case "string":
            return TopicType.STRING;
        case "int64":
            return TopicType.INT64;
        case "double":
            return TopicType.DOUBLE;
        case "record_v2":
            return TopicType.RECORD_V2;
        default:
            throw new IllegalArgumentException("No topic type for data type " + typeName);
        }
    }

    /**
     * @param dataType a data type
     * @return the type of the topics whose values have the data type
     * @throws IllegalArgumentException if no topic type has values of the data type
     */
    public static TopicType toTopicType(DataType<?> dataType) {
        // A null dataType throws NullPointerException here; an unmapped type name throws
        // IllegalArgumentException from the overload above.
        return toTopicType(dataType.getTypeName());
    }
}
