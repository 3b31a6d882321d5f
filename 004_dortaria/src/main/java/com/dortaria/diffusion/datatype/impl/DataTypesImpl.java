package com.dortaria.diffusion.datatype.impl;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.binary.impl.BinaryDataTypeImpl;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONDataTypeImpl;

import net.jcip.annotations.Immutable;

/**
 * Object factory for {@link DataTypes}.
 */
@Immutable
public final class DataTypesImpl implements DataTypes {

    /**
     * Each factory holds one instance per type, and every lookup returns that same instance.
     */
    private final BinaryDataType binary = new BinaryDataTypeImpl();
    private final JSONDataType json = new JSONDataTypeImpl();

    @Override
    public JSONDataType json() {
        return json;
    }

    @Override
    public BinaryDataType binary() {
        return binary;
    }

    @Override
    public DataType<?> getByName(String typeName) {
        // A null or unknown name matches neither type and ends in IllegalArgumentException.
        if (binary.getTypeName().equals(typeName)) {
            return binary;
        }
        if (json.getTypeName().equals(typeName)) {
            return json;
        }
        throw new IllegalArgumentException("Unknown data type: " + typeName);
    }

    @Override
    public <V> DataType<V> getByClass(Class<V> valueType) {
        // JSON is tested before Binary, so a class assignable to both resolves to json. A null
        // class throws NullPointerException.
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
        throw new IllegalArgumentException("No data type for " + valueType);
    }
}
