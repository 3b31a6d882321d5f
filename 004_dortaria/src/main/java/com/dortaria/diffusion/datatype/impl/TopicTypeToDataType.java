package com.dortaria.diffusion.datatype.impl;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;

import net.jcip.annotations.Immutable;

/**
 * Maps the topic types that hold values to the data types of their values.
 */
@Immutable
public final class TopicTypeToDataType {

    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the data types
     */
    public TopicTypeToDataType(DataTypes dataTypes) {
        theDataTypes = dataTypes;
    }

    /**
     * @param topicType a topic type
     * @return the data type of the values of topics of the type
     * @throws IllegalArgumentException if topics of the type have no data type
     */
    public DataType<?> get(TopicType topicType) throws IllegalArgumentException {
        switch (topicType) {
        case JSON:
            return theDataTypes.json();
        case BINARY:
            return theDataTypes.binary();
        case STRING:
            return theDataTypes.getByName("string");
        case INT64:
            return theDataTypes.getByName("int64");
        case DOUBLE:
            return theDataTypes.getByName("double");
        case RECORD_V2:
            return theDataTypes.getByName("record_v2");
        default:
            throw new IllegalArgumentException("No data type for topic type " + topicType);
        }
    }
}
