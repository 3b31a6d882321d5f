/*
 * Decides whether an update constraint holds for a topic's pre-commit value, dispatching on the
 * constraint's numeric id and recursing through conjunctions and disjunctions. Value constraints
 * decode the topic's binary value by topic type, or by event value type for time series, and
 * compare it as exact values, as BigDecimal numbers or as strings. Lock constraints go to the
 * session lock queries, and partial JSON constraints go to a JSONConstraintEvaluator built in the
 * constructor over the same data types and CBOR index cache. All fields are final and set only in
 * the constructor, and numeric, string and JSON decoding failures are logged at debug and yield
 * false.
 */
package com.dortaria.diffusion.constraint;

import com.dortaria.diffusion.cbor.index.CborIndexCache;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateConstraint.Operator;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.constraints.Conjunction;
import com.dortaria.diffusion.constraints.Constraint;
import com.dortaria.diffusion.constraints.Disjunction;
import com.dortaria.diffusion.constraints.Locked;
import com.dortaria.diffusion.constraints.PartialJSONImpl;
import com.dortaria.diffusion.constraints.TopicValueConstraint;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.impl.JSONImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.sessionlocks.SessionLockQueries;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.topics.Topic;

import java.math.BigDecimal;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Evaluates update constraints against topics.
 *
 */
@ThreadSafe
public final class ConstraintEvaluator {

    private static final Logger LOG = I18nLogger
            .getLogger(ConstraintEvaluator.class);

    private final DataTypes dataTypes;
    private final SessionLockQueries sessionLockQueries;
    private final JSONConstraintEvaluator partialJsonEvaluator;
    /**
     * The time-series event data types are created once here, so each evaluation decodes events
     * without building them again.
     */
    private final TimeSeriesEventDataType<JSON> jsonEventDataType;
    private final TimeSeriesEventDataType<String> stringEventDataType;
    private final TimeSeriesEventDataType<Long> int64EventDataType;
    private final TimeSeriesEventDataType<Double> doubleEventDataType;

    /**
     * Constructor
     *
     * @param dataTypes              {@link DataTypes}
     * @param sessionLockQueries     {@link SessionLockQueries}
     * @param cborIndexCache         {@link CborIndexCache}
     */
    public ConstraintEvaluator(
            DataTypes dataTypes,
            SessionLockQueries sessionLockQueries,
            CborIndexCache cborIndexCache
    ) {
        this.dataTypes = dataTypes;
        this.sessionLockQueries = sessionLockQueries;
        this.partialJsonEvaluator = new JSONConstraintEvaluator(dataTypes, cborIndexCache);
        this.jsonEventDataType = TimeSeriesEventDataType.create(dataTypes.json());
        this.stringEventDataType = TimeSeriesEventDataType.create(dataTypes.string());
        this.int64EventDataType = TimeSeriesEventDataType.create(dataTypes.int64());
        this.doubleEventDataType = TimeSeriesEventDataType.create(dataTypes.doubleFloat());
    }

    /**
     * Checks if the constraint currently is satisfied by the provided topic
     *
     * @param constraint         The constraint to be evaluated.
     * @param topic The target topic to check against
     *
     * @return true if constraints are satisfied
     *         false if not
     */
    public boolean isSatisfied(UpdateConstraint constraint, UniversalTopic topic) {
        // The cast requires every constraint passed in to also be a Constraint, or a
        // ClassCastException follows; any id outside 0 to 7 falls to the default and is never
        // satisfied.
        switch (((Constraint) constraint).getId()) {
            case 0: // unconstrained
                return true;

            case 1: // conjunction
                Conjunction conjunction = (Conjunction) constraint;
                // The && short-circuits, so the right side is not evaluated once the left side
                // fails.
                return isSatisfied(conjunction.getLeft(), topic)
                    && isSatisfied(conjunction.getRight(), topic);

            case 2: // topic value
                return checkTopicValue(topic, (TopicValueConstraint) constraint);

            case 3: // topic exists without a value
                // This holds only for an existing topic that has no pre-commit value; a missing
                // topic fails.
                return (topic != null) && (topic.getPreCommitBinaryValue() == null);

            case 4: // session lock held
                return checkLocked((Locked) constraint);

            case 5: // no topic
                return (topic == null);

            case 6: // partial JSON
                // The null check comes first, so a missing topic fails before the partial JSON
                // check reads the topic type.
                return (topic != null) && checkPartialJSON(topic, (PartialJSONImpl) constraint);

            case 7: // disjunction
                Disjunction disjunction = (Disjunction) constraint;
                // The || short-circuits, so the right side is evaluated only when the left side
                // fails.
                return isSatisfied(disjunction.getLeft(), topic)
                        || isSatisfied(disjunction.getRight(), topic);

            default:
                return false;

        }
    }

    /**
     * Satisfied only when the sequence recorded in the constraint is the current one for that lock
     * name.
     */
    private boolean checkLocked(Locked constraint) {
        return sessionLockQueries.isCurrentLockSequence(
                constraint.getLockName(),
                constraint.getSequence());
    }

    private boolean checkTopicValue(UniversalTopic topic, TopicValueConstraint constraint) {
        // A missing topic, or a topic without a value, fails every value comparison, even NE.
        if (topic == null) {
            return false;
        }

        final IBytes topicValue = topic.getPreCommitBinaryValue();
        if (topicValue == null) {
            return false;
        }

        final UpdateConstraint.Operator operator = constraint.getOperator();
        final IBytes value = (IBytes) constraint.getBytes();

        // IS is handled before the value-type switch, so it compares exact values whatever type
        // the constraint holds.
        if (operator == Operator.IS) {
            return checkTopicValueIS(topic, topicValue, value);
        }

        try {
            // The switch is on the constraint's value type, and the topic value is converted to
            // match it; for example, an INT64 constraint of 5 against a STRING topic holding "5.0"
            // gives BigDecimal 5.0 versus 5, and EQ is true.
            switch (constraint.getValueType()) {
            case INT64:
                final BigDecimal topicLong = extractDecimalValue(topic, topicValue);
                return topicLong != null &&
                        decimalCompare(topicLong, operator,
                                       new BigDecimal((Long) dataTypes.int64().readValue(value)));

            case DOUBLE:
                final BigDecimal topicDouble = extractDecimalValue(topic, topicValue);
                return topicDouble != null &&
                        decimalCompare(topicDouble, operator,
                                       BigDecimal.valueOf((Double) dataTypes.doubleFloat().readValue(value)));

            case STRING:
                return checkTopicValueString(topic, topicValue, operator, value);

            default:
                return false;
            }
        }
        catch (NumberFormatException | InvalidDataException ex) {
            LOG.debug("Conditional comparison of topic {} value {} {} {} failed", topic, topicValue, operator, value,
                    ex);
            return false;
        }
    }

    private static boolean checkTopicValueIS(UniversalTopic topic, IBytes topicValue, IBytes value) {
        // For time series, the topic value is an event, so the event's value is compared with the
        // constraint bytes decoded by the series value type, using equals; other topics compare
        // raw bytes.
        if (topic instanceof TimeSeriesTopic) {
            final DataType<?> valueDatatype = ((TimeSeriesTopic) topic).getValueDataType();
            return valueDatatype.readValue(value).equals(
                    TimeSeriesEventDataType.create(valueDatatype).readValue(topicValue).value());
        }
        else {
            return topicValue.equals(value);
        }
    }

    /**
     * Only EQ and NE are supported for strings; ordering operators return false.
     */
    private boolean checkTopicValueString(Topic topic, IBytes topicValue, Operator operator, IBytes value) {
        final String topicString = extractStringValue(topic, topicValue);
        if (topicString == null) {
            return false;
        }

        final String valueString = dataTypes.string().readValue(value);
        switch (operator) {
        case EQ:
            return topicString.equals(valueString);
        case NE:
            return !topicString.equals(valueString);
        default:
            return false;
        }

    }

    /**
     * Returns null for topic types that have no numeric reading, such as JSON, and the caller then
     * returns false.
     */
    private BigDecimal extractDecimalValue(Topic topic, IBytes topicValue) {
        switch (topic.getTopicType()) {
        case INT64:
            final Long longValue = dataTypes.int64().readValue(topicValue);
            return longValue != null ? new BigDecimal(longValue) : null;
        case DOUBLE:
            final Double doubleValue = dataTypes.doubleFloat().readValue(topicValue);
            return doubleValue != null ? BigDecimal.valueOf(doubleValue) : null;
        case STRING:
            final String stringValue = dataTypes.string().readValue(topicValue);
            // A non-numeric string throws NumberFormatException here, which checkTopicValue
            // catches.
            return stringValue != null ? new BigDecimal(stringValue) : null;
        case TIME_SERIES:
            return extractDecimalValueFromTimeSeries((TimeSeriesTopic) topic, topicValue);
        default:
            return null;
        }
    }

    private BigDecimal extractDecimalValueFromTimeSeries(TimeSeriesTopic topic, IBytes topicValue) {
        // Only the int64, double and string value types are read; any other series type gives
        // null.
        switch (topic.getValueDataType().getTypeName()) {
            case "int64":
                final Long longValue = int64EventDataType.readValue(topicValue).value();
                return longValue != null ? new BigDecimal(longValue) : null;
            case "double":
                final Double doubleValue = doubleEventDataType.readValue(topicValue).value();
                return doubleValue != null ? BigDecimal.valueOf(doubleValue) : null;
            case "string":
                final String stringValue = stringEventDataType.readValue(topicValue).value();
                return stringValue != null ? new BigDecimal(stringValue) : null;
            default:
                return null;
        }
    }

    /**
     * Numbers are turned into text with toString, so a double topic holding 2.0 becomes "2.0" and
     * fails EQ against the string "2".
     */
    private String extractStringValue(Topic topic, IBytes topicValue) {
        switch (topic.getTopicType()) {
        case INT64:
            final Long longValue = dataTypes.int64().readValue(topicValue);
            return longValue != null ? longValue.toString() : null;
        case DOUBLE:
            final Double doubleValue = dataTypes.doubleFloat().readValue(topicValue);
            return doubleValue != null ? doubleValue.toString() : null;
        case STRING:
            return dataTypes.string().readValue(topicValue);
        case TIME_SERIES:
            final TimeSeriesTopic timeSeriesTopic = (TimeSeriesTopic) topic;
            switch(timeSeriesTopic.getValueDataType().getTypeName()) {
                case "int64":
                    return stringFromTimeSeriesInt64(topicValue);
                case "double":
                    return stringFromTimeSeriesDouble(topicValue);
                case "string":
                    return stringEventDataType.readValue(topicValue).value();
                default:
                    return null;
            }
        default:
            return null;
        }
    }

    private String stringFromTimeSeriesInt64(IBytes topicValue) {
        Long value = int64EventDataType.readValue(topicValue).value();
        return value != null ? value.toString() : null;
    }

    private String stringFromTimeSeriesDouble(IBytes topicValue) {
        Double value = doubleEventDataType.readValue(topicValue).value();
        return value != null ? value.toString() : null;
    }

    private boolean checkPartialJSON(UniversalTopic topic, PartialJSONImpl constraint) {
        final TopicType topicType = topic.getTopicType();
        // Only JSON and time-series topics can satisfy partial JSON; any other type fails at once.
        if (topicType != TopicType.JSON && topicType != TopicType.TIME_SERIES) {
            return false;
        }
        final IBytes topicValue = topic.getPreCommitBinaryValue();
        try {
            // A time-series value is decoded as a JSON event and its value is used; an
            // InvalidDataException from decoding yields false.
            return topicValue != null
                && partialJsonEvaluator.isSatisfied(
                    (JSONImpl) (topicType == TopicType.JSON
                        ? dataTypes.json().readValue(topicValue)
                        : jsonEventDataType.readValue(topicValue).value()),
                    constraint);
        }
        catch (InvalidDataException ex) {
            LOG.debug("PartialJSON comparison of topic {} failed", topic, ex);
            return false;
        }
    }


    /**
     * BigDecimal compareTo ignores scale, so 2.0 and 2.00 count as equal, and it returns -1, 0 or
     * 1; that is why GE is written as > -1 and LE as < 1.
     */
    static boolean decimalCompare(BigDecimal v1, Operator operator, BigDecimal v2) {
        switch (operator) {
        case EQ:
            return v1.compareTo(v2) == 0;
        case NE:
            return v1.compareTo(v2) != 0;
        case GE:
            return v1.compareTo(v2) > -1;
        case GT:
            return v1.compareTo(v2) == 1;
        case LE:
            return v1.compareTo(v2) < 1;
        case LT:
            return v1.compareTo(v2) == -1;
        default:
            return false;
        }
    }

}
