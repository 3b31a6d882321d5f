package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * A node in the chain that converts topic values into the type specified by
 * the chain before passing them on to the next node.
 * <P>
 * If the source topic has the same type as the chain, or the chain type is
 * {@link TopicType#TIME_SERIES}, the value is passed on unchanged.
 * <P>
 * If the source topic is a {@code TIME_SERIES} topic, the value of the event
 * is extracted and converted according to the event value type.
 * <P>
 * If the source topic is a {@code JSON} topic, a scalar value at the cursor is
 * converted to the chain type; a non-scalar value cannot be converted.
 * <P>
 * If the source topic is an {@code INT64}, {@code DOUBLE} or {@code STRING}
 * topic, the value is converted between the primitive types, unless the chain
 * type is {@code JSON} or the value is the JSON 'null' value, in which case it
 * is passed on unchanged.
 */
@ThreadSafe
final class TopicTypeProcessor extends AbstractChainNode {

    /**
     * Placeholder result value returned by conversion methods to indicate that
     * no add, update or remove should be made via the next node in the chain.
     */
    static final IBytes NO_CONVERSION = IBytes.toIBytes(new byte[0]);

    /**
     * Only the three primitive source types have a convertor. convertValueToType reaches the
     * lookup only after same-type, TIME_SERIES and JSON sources have been handled. The map is
     * filled only in the static initializer and never changed afterwards.
     */
    private static final Map<TopicType, PrimitiveConvertor> PRIMITIVE_CONVERTORS =
        new HashMap<>(3);

    static {
        PRIMITIVE_CONVERTORS.put(TopicType.STRING, new StringConvertor());
        PRIMITIVE_CONVERTORS.put(TopicType.INT64, new Int64Convertor());
        PRIMITIVE_CONVERTORS.put(TopicType.DOUBLE, new DoubleConvertor());
    }

    private final TopicType theTopicType;

    /**
     * Set after the first time series mapping message so this node does not log it for every
     * value. It is volatile so the change is seen by other threads.
     */
    private volatile boolean thisHasLoggedTimeSeriesMappingWarning;

    /**
     * Constructor.
     *
     * @param nextNode the next node in the chain
     * @param topicType the type for the chain with which this node is associated
     */
    TopicTypeProcessor(ChainNode nextNode, TopicType topicType) {
        super(nextNode);
        thisHasLoggedTimeSeriesMappingWarning = false;
        theTopicType = topicType;
    }

    @Override
    public void add(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes newValue) {
        final IBytes convertedValue = convertValueToType(
            evaluationContext, viewContext, newValue, false);
        // The comparison is by identity, so only the NO_CONVERSION instance suppresses the add.
        // Any other empty IBytes is still passed on.
        if (convertedValue != NO_CONVERSION) {
            evaluationContext.add(next(), viewContext, path, convertedValue);
        }
    }

    @SuppressWarnings("checkstyle:hiddenfield")
    @Override
    public void update(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta) {
        final IBytes convertedOldValue = convertValueToType(
            evaluationContext, viewContext, oldValue, true);
        final IBytes convertedNewValue = convertValueToType(
            evaluationContext, viewContext, newValue, false);
        // If the old value could not be converted but the new one can, this becomes an add
        // downstream. The reverse becomes a remove. If neither converts, nothing is sent.
        if (convertedOldValue == NO_CONVERSION) {
            if (convertedNewValue != NO_CONVERSION) {
                evaluationContext.add(
                    next(), viewContext, path, convertedNewValue);
            }
        }
        else if (convertedNewValue == NO_CONVERSION) {
            evaluationContext.remove(
                next(), viewContext, path, convertedOldValue);
        }
        else {
            // The incoming delta is never forwarded. The next node receives null even when both
            // values were passed through unchanged.
            evaluationContext.update(
                next(),
                viewContext,
                path,
                convertedOldValue,
                convertedNewValue,
                null);
        }
    }

    @Override
    public void remove(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        PathStack path,
        IBytes oldValue) {
        final IBytes convertedOldValue = convertValueToType(
            evaluationContext, viewContext, oldValue, true);
        if (convertedOldValue != NO_CONVERSION) {
            evaluationContext.remove(
                next(), viewContext, path, convertedOldValue);
        }
    }

    /**
     * Returns the type of the chain with which this node is associated.
     *
     * @return the chain's {@link TopicType}
     */
    TopicType getTopicType() {
        return theTopicType;
    }

    /**
     * Hash and equality both use only the chain type, so they stay consistent with each other.
     */
    @Override
    int nodeHashCode() {
        return theTopicType.hashCode();
    }

    @Override
    boolean nodeEquals(AbstractChainNode obj) {
        if (!(obj instanceof TopicTypeProcessor)) {
            return false;
        }

        final TopicTypeProcessor other = (TopicTypeProcessor) obj;
        return theTopicType.equals(other.theTopicType);
    }

    /**
     * Converts the value to the type of the chain, using the data types of
     * the source and the mapped specification.
     *
     * @param evaluationContext the evaluation context, containing the source
     * @param viewContext the view context
     * @param value the source value
     * @param isOldValue {@code true} if {@code value} is the old value
     * @return the result of the conversion, or {@link #NO_CONVERSION} if it wasn't
     * possible to convert the value to a meaningful value of the type of the chain
     */
    IBytes convertValueToType(
        TopicViewEvaluationContext evaluationContext,
        TopicViewContext viewContext,
        IBytes value,
        boolean isOldValue) {
        final ReferenceSource source = evaluationContext.getSource();
        final TopicType sourceType = source.getTopicType();
        // This check must stay first, so that a TIME_SERIES source feeding a TIME_SERIES chain
        // passes through without logging the mapping message.
        if (sourceType == theTopicType) {
            return value;
        }
        // Any other source type feeding a time series chain is passed on unconverted. The message
        // is logged once per node.
        if (theTopicType == TopicType.TIME_SERIES) {
            if (!thisHasLoggedTimeSeriesMappingWarning) {
                viewContext.logSingleValueToTimeSeriesMappingMessage();
                thisHasLoggedTimeSeriesMappingWarning = true;
            }
            return value;
        }
        if (sourceType == TopicType.TIME_SERIES) {
            return convertFromTimeSeries(source, viewContext, value);
        }
        if (sourceType == TopicType.JSON) {
            // The old value is read through the old cursor and the new value through the new one.
            // A null cursor leaves the value unchanged.
            final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
            return convertFromJSONToPrimitive(
                viewContext,
                value,
                isOldValue ? cursors.getOldCursor() : cursors.getNewCursor());
        }
        return PRIMITIVE_CONVERTORS.get(sourceType).convertTo(
            source, viewContext, value, theTopicType);
    }

    private IBytes convertFromTimeSeries(
        ReferenceSource source,
        TopicViewContext viewContext,
        IBytes value) {
        // A missing value, such as an absent old value, passes through as null rather than being
        // decoded.
        if (value == null) {
            return value;
        }
        final InternalTopicSpecification<?> sourceSpecification = source.getTopicSpecification();
        // The event value type comes from the TIME_SERIES_EVENT_VALUE_TYPE property. Only the
        // event's value is converted, never the whole event.
        final TopicType sourceValueType = DataTypesImpl.toTopicType(
            (String) sourceSpecification
                .getProperties()
                .get("TIME_SERIES_EVENT_VALUE_TYPE"));
        @SuppressWarnings("unchecked")
        final TimeSeriesEventDataType<IBytes> sourceDataType =
            (TimeSeriesEventDataType<IBytes>) sourceSpecification.getDataType();
        final TimeSeries.Event<IBytes> eventValue = sourceDataType.readValue(value);
        final IBytes sourceValue = eventValue.value();
        if (sourceValueType == theTopicType) {
            return sourceValue;
        }
        if (sourceValueType == TopicType.JSON) {
            try {
                // A separate index is built over the event value alone. If it cannot be indexed,
                // the value is dropped as NO_CONVERSION.
                return convertFromJSONToPrimitive(
                    viewContext,
                    sourceValue,
                    CborIndex.buildIndex(sourceValue).createCursor(sourceValue));
            }
            catch (IOException ex) {
                return NO_CONVERSION;
            }
        }
        return PRIMITIVE_CONVERTORS.get(sourceValueType)
            .convertTo(source, viewContext, sourceValue, theTopicType);
    }

    private IBytes convertFromJSONToPrimitive(
        TopicViewContext viewContext,
        IBytes value,
        CborIndex.Cursor cursor) {
        // With no cursor, or a JSON null value, the value is returned unconverted. Arrays and
        // objects at the cursor give NO_CONVERSION, and so does unreadable CBOR.
        if (cursor != null
                && !TopicViewUtils.isNullJSONValue(value)) {
            if (cursor.type() == CborIndex.Cursor.NodeType.SCALAR) {
                try {
                    final DataType<?> dataType = viewContext.getMappedSpecification().getDataType();
                    return scalarToIBytes(
                        cursor.readScalar(),
                        dataType);
                }
                catch (InvalidCborException e) {
                    return NO_CONVERSION;
                }
            }
            else {
                return NO_CONVERSION;
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private IBytes scalarToIBytes(CborScalar scalar, DataType<?> dataType) {
        try {
            // A scalar that cannot be read as a number gives NO_CONVERSION. For example, the
            // string "abc" into an INT64 chain. Chain types other than INT64, DOUBLE and STRING
            // also give NO_CONVERSION.
            if (theTopicType == TopicType.INT64) {
                final long longValue = scalar.asLong();
                return (IBytes) ((DataType<Long>) dataType).toBytes(longValue);
            }
            if (theTopicType == TopicType.DOUBLE) {
                final double doubleValue = scalar.asDouble();
                return (IBytes) ((DataType<Double>) dataType).toBytes(doubleValue);
            }
            if (theTopicType == TopicType.STRING) {
                final String stringValue = scalar.toString();
                return (IBytes) ((DataType<String>) dataType).toBytes(stringValue);
            }
            return NO_CONVERSION;
        }
        catch (NumberFormatException e) {
            return NO_CONVERSION;
        }
    }

    private abstract static class PrimitiveConvertor {

        public final IBytes convertTo(
            ReferenceSource source,
            TopicViewContext viewContext,
            IBytes value,
            TopicType targetType) {
            // A JSON chain or a JSON null value receives the primitive bytes unchanged.
            if (targetType == TopicType.JSON
                    || TopicViewUtils.isNullJSONValue(value)) {
                return value;
            }
            final InternalTopicSpecification<?> specification = source.getTopicSpecification();
            // For a time series source the value here is the event's value, so it is decoded with
            // the event value data type.
            return convertToPrimitive(
                source.getTopicType() == TopicType.TIME_SERIES
                    ? specification.getTimeSeriesValueDataType()
                    : specification.getDataType(),
                viewContext,
                value,
                targetType);
        }

        abstract IBytes convertToPrimitive(
            DataType<?> dataType,
            TopicViewContext viewContext,
            IBytes value,
            TopicType targetType);
    }

    private static final class StringConvertor extends PrimitiveConvertor {

        @Override
        IBytes convertToPrimitive(
            DataType<?> dataType,
            TopicViewContext viewContext,
            IBytes value,
            TopicType targetType) {
            return stringToValue(
                (String) dataType.readValue(value.toByteArrayInternal()),
                viewContext,
                targetType);
        }

        @SuppressWarnings("unchecked")
        private static IBytes stringToValue(
            String stringValue,
            TopicViewContext viewContext,
            TopicType targetType) {
            try {
                if (targetType == TopicType.INT64) {
                    // Long.parseLong rejects "1.5" and " 2". Double.parseDouble accepts both; the
                    // latter parses as 2.0. A rejected string gives NO_CONVERSION.
                    final long longValue = Long.parseLong(stringValue);
                    return (IBytes) ((DataType<Long>) viewContext.getMappedSpecification().getDataType()).toBytes(longValue);
                }
                if (targetType == TopicType.DOUBLE) {
                    final double doubleValue = Double.parseDouble(stringValue);
                    return (IBytes) ((DataType<Double>) viewContext.getMappedSpecification().getDataType()).toBytes(doubleValue);
                }
                if (targetType == TopicType.STRING) {
                    return (IBytes) ((DataType<String>) viewContext.getMappedSpecification().getDataType()).toBytes(stringValue);
                }
                return NO_CONVERSION;
            }
            catch (NumberFormatException e) {
                return NO_CONVERSION;
            }
        }
    }

    private static final class Int64Convertor extends PrimitiveConvertor {

        @SuppressWarnings("unchecked")
        @Override
        IBytes convertToPrimitive(
            DataType<?> dataType,
            TopicViewContext viewContext,
            IBytes value,
            TopicType targetType) {
            final Long longValue = (Long) dataType.readValue(value.toByteArrayInternal());
            if (targetType == TopicType.STRING) {
                final String stringValue = Long.toString(longValue);
                return (IBytes) ((DataType<String>) viewContext.getMappedSpecification().getDataType()).toBytes(stringValue);
            }
            // Every target other than STRING is treated as DOUBLE. Precision is lost above 2^53:
            // 9007199254740993 becomes 9007199254740992.0.
            final double doubleValue = longValue.doubleValue();
            return (IBytes) ((DataType<Double>) viewContext.getMappedSpecification().getDataType()).toBytes(doubleValue);
        }
    }

    private static final class DoubleConvertor extends PrimitiveConvertor {

        @SuppressWarnings("unchecked")
        @Override
        IBytes convertToPrimitive(
            DataType<?> dataType,
            TopicViewContext viewContext,
            IBytes value,
            TopicType targetType) {
            final Double doubleValue = (Double) dataType.readValue(value.toByteArrayInternal());
            if (targetType == TopicType.STRING) {
                // Double.toString gives "2.0" for 2 and "1.0E7" for 10000000.
                final String stringValue = Double.toString(doubleValue);
                return (IBytes) ((DataType<String>) viewContext.getMappedSpecification().getDataType()).toBytes(stringValue);
            }
            // Math.round rounds half up: 2.5 becomes 3 and -2.5 becomes -2. NaN becomes 0, and
            // values beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
            final long longValue = Math.round(doubleValue);
            return (IBytes) ((DataType<Long>) viewContext.getMappedSpecification().getDataType()).toBytes(longValue);
        }
    }
}
