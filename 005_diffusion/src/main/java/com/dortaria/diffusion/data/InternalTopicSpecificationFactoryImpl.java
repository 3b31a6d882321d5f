/*
 * Builds internal topic specifications from a topic type and a property map, and interns each
 * result so that equal specifications share one instance. getDataType picks the topic's data type,
 * adding a parsed schema for RecordV2, while getTimeSeriesValueDataType picks the event value type
 * that only time series topics have. newInternalTopicSpecification combines both with the
 * properties, and intern either interns an existing internal specification directly or rebuilds a
 * plain one from its type and properties.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.datatype.recordv2.RecordV2DataType;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaParser;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaParseException;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationImpl;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link InternalTopicSpecificationFactory}.
 *
 */
@Immutable
public final class InternalTopicSpecificationFactoryImpl implements InternalTopicSpecificationFactory {

    private final DataTypes dataTypes;

    private final TopicTypeToDataType topicTypeToDataType;

    /**
     * Shared by both public methods: once an equal specification has been interned, callers get
     * that instance back rather than the new one.
     */
    private final InternSet<InternalTopicSpecification<?>> topicSpecifications = new WeakInternSet<>();

    /**
     * Constructor.
     *
     */
    public InternalTopicSpecificationFactoryImpl(DataTypes dataTypes, TopicTypeToDataType topicTypeToDataType) {
        this.dataTypes = dataTypes;
        this.topicTypeToDataType = topicTypeToDataType;
    }

    private DataType<?> getDataType(TopicType topicType, Map<String, String> properties)
        throws IllegalArgumentException {
        // Time series topics always use the fixed event data type whatever their properties; the
        // type of their event values comes from getTimeSeriesValueDataType instead.
        if (topicType == TopicType.TIME_SERIES) {
            return TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE;
        }

        DataType<?> dataType = topicTypeToDataType.get(topicType);

        // Need to fill in schema if RecordV2
        if (dataType instanceof RecordV2DataType) {
            final String schemaString = properties.get("SCHEMA");
            // Without a SCHEMA property the RecordV2 data type is returned unchanged, with no
            // schema attached.
            if (schemaString != null) {
                try {
                    final Schema schema = new SchemaParser().parse(schemaString);
                    dataType = ((RecordV2DataType) dataType).withSchema(schema);
                }
                catch (final SchemaParseException ex) {
                    // Keeps the parser's message but not the parse exception itself as a cause.
                    throw new IllegalArgumentException("Unable to parse schema: " + ex.getMessage());
                }
            }
        }

        return dataType;
    }

    private DataType<?> getTimeSeriesValueDataType(TopicType topicType, Map<String, String> properties)
        throws IllegalArgumentException {
        if (topicType == TopicType.TIME_SERIES) {
            final String valueTypeName = properties.get("TIME_SERIES_EVENT_VALUE_TYPE");
            if (valueTypeName == null) {
                throw new IllegalArgumentException("Missing mandatory property TIME_SERIES_EVENT_VALUE_TYPE");
            }
            return dataTypes.getByName(valueTypeName);
        }
        // Every type other than TIME_SERIES has no event value type.
        return null;
    }

    @Override
    public InternalTopicSpecification<?> newInternalTopicSpecification(
        TopicType topicType,
        Map<String, String> properties) throws IllegalArgumentException {
        // Arguments are evaluated in order, so an unparsable schema is reported before a missing
        // time series value type.
        return topicSpecifications.intern(
            new InternalTopicSpecificationImpl<>(
                topicType,
                getDataType(topicType, properties),
                getTimeSeriesValueDataType(topicType, properties),
                properties
            )
        );
    }

    @Override
    public InternalTopicSpecification<?> intern(TopicSpecification specification)
            throws IllegalArgumentException {
        // A specification that is already internal is interned as it is, with no parsing; any
        // other is rebuilt, so its schema and time series properties are checked.
        return specification instanceof InternalTopicSpecification
                ? topicSpecifications.intern((InternalTopicSpecification<?>) specification)
                : newInternalTopicSpecification(
                        specification.getType(),
                        specification.getProperties());
    }
}
