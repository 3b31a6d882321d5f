package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.RecordContentReader;
import com.dortaria.diffusion.client.content.metadata.MContent;
import com.dortaria.diffusion.client.content.metadata.MDecimalString;
import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MetadataFactory;
import com.dortaria.diffusion.client.topics.details.RecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.SingleValueTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.content.RecordContentReaderImpl;
import com.dortaria.diffusion.content.TypedContentImpl;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.topics.details.RecordTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsBuilderFactory;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * Cache for topic details.
 *
 */
@ThreadSafe
final class TopicDetailsCache {
    /**
     * Metadata factory.
     */
    private final MetadataFactory theMetadataFactory;

    /**
     * Topic details factory.
     */
    private final TopicDetailsBuilderFactory theBuilderFactory;

    /**
     * Default details by topic type.
     */
    private final ConcurrentHashMap<TopicType, TopicDetails> theDefaultDetails = new ConcurrentHashMap<TopicType, TopicDetails>(16, (float) 0.9, 1);
    /**
     * Scaled decimals by scale.
     */
    private final ConcurrentHashMap<Integer, SingleValueTopicDetails> theScaledDecimalDetails = new ConcurrentHashMap<Integer, SingleValueTopicDetails>(16, (float) 0.9, 1);
    /**
     * Factory outputs for records.
     */
    private final ConcurrentHashMap<String, RecordTopicDetails> theRecordTopicDetails = new ConcurrentHashMap<String, RecordTopicDetails>(16, (float) 0.9, 1);

    /**
     * The default details for integer values.
     */
    private final SingleValueTopicDetails theDefaultIntegerDetails;

    /**
     * The default details for decimal values.
     */
    private final SingleValueTopicDetails theDefaultDecimalDetails;


    /**
     * Default details for string values.
     */
    private final SingleValueTopicDetails theDefaultStringDetails;

    /**
     * Used as the name of the single-value field and as the prefix of numbered record fields (F1,
     * F2, ...).
     */
    private static final String FIELD_NAME = "F";

    private static final String RECORD_NAME = "R";

    private static final String CONTENT_NAME = "C";

    private static final String DECIMAL = "D";
    private static final String INTEGER = "I";
    private static final String STRING = "S";

    TopicDetailsCache(MetadataFactory metadataFactory, TopicDetailsBuilderFactory builderFactory) {
        theMetadataFactory = metadataFactory;
        theBuilderFactory = builderFactory;
        // One builder serves all three defaults. Each build uses the metadata set just before it.
        SingleValueTopicDetails.Builder builder = builderFactory.newDetailsBuilder(SingleValueTopicDetails.Builder.class);
        theDefaultStringDetails = builder.metadata(metadataFactory.string(FIELD_NAME)).build();
        // Only the string details are registered, so getDetailsForType(SINGLE_VALUE) returns
        // string metadata.
        theDefaultDetails.put(TopicType.SINGLE_VALUE, theDefaultStringDetails);
        theDefaultIntegerDetails = builder.metadata(metadataFactory.integer(FIELD_NAME)).build();
        theDefaultDecimalDetails = builder.metadata(metadataFactory.decimal(FIELD_NAME)).build();
    }

    /**
     * Get details for a topic type.
     * @param topicType the type
     * @return the details
     * @throws IllegalStateException if the details cannot be built
     */
    TopicDetails getDetailsForType(TopicType topicType)
        throws IllegalStateException {
        // Racing threads may each build details, but putIfAbsent keeps the first one stored. Every
        // caller then gets the same instance.
        TopicDetails details = theDefaultDetails.get(topicType);
        if (details == null) {
            TopicDetails newDetails = theBuilderFactory.newDetailsBuilder(topicType).build();
            details = theDefaultDetails.putIfAbsent(topicType, newDetails);
            if (details == null) {
                details = newDetails;
            }
        }
        return details;
    }

    /**
     * Get metadata for a value.
     * @param value the value
     * @param <T> the type
     * @return the topic metadata and content for the value
     * @throws IllegalArgumentException if the value has no valid metadata
     */
    <T> Pair<TopicDetails, Bytes> getDetailsForValue(T value)
        throws IllegalArgumentException {
        if (value instanceof Number) {
            return getNumberDetails((Number)value);
        }
        if (value instanceof Content) {
            Content content = (Content)value;
            // Empty content is rejected, so no details are derived from zero bytes.
            if (content.length() == 0) {
                throw new IllegalArgumentException("Empty content supplied as value");
            }
            return  Pair.of(getContentDetails(content), content);
        }
        if (value instanceof JSON) {
            return Pair.of(getDetailsForType(TopicType.JSON), (JSON) value);
        }
        if (value instanceof Binary) {
            return Pair.of(getDetailsForType(TopicType.BINARY), (Binary) value);
        }
        // Just try a toString
        return Pair.of(theDefaultStringDetails, (Bytes)new ContentImpl(value.toString()));
    }

    /**
     * Get topic details for a Content object.
     * Throws IllegalArgumentException if a record in the content is empty
     * @param content the content object
     * @return the details
     */
    private TopicDetails getContentDetails(Content content) throws IllegalArgumentException {
        // Only typed record content gets per-structure details. All other content is treated as a
        // string.
        if (content instanceof TypedContentImpl && ((TypedContentImpl) content).getType() == TopicType.RECORD) {
                return getRecordTopicDetails(generateRecordKey(content));
        }
        else {
            return  theDefaultStringDetails;
        }
    }

    /**
     * Generate a key that represents the structure of a record content object. This is used to
     * index the cache.
     * @param content the object
     * @return the key
     * @throws IllegalArgumentException if a record in the content is empty
     */
    private String generateRecordKey(Content content) {
        // The key lists field types per record: ',' between fields, ';' between records. For
        // example, records ("12", "2.50", "abc") and ("x") give "I,D2,S;S".
        StringBuilder sb = new StringBuilder();
        boolean recordDelimiter = false;
        RecordContentReader reader = new RecordContentReaderImpl(content);
        while (reader.hasMoreRecords()) {
            Record record = reader.nextRecord();
            // Rejected so that every record segment of the key holds at least one field token.
            if (record.size() == 0) {
                throw new IllegalArgumentException("Empty record in content");
            }
            if (recordDelimiter) {
                sb.append(';');
            }
            else {
                recordDelimiter = true;
            }
            boolean fieldDelimiter = false;
            for (String field: record.fields()) {
                if (fieldDelimiter) {
                    sb.append(',');
                }
                else {
                    fieldDelimiter = true;
                }
                try {
                    // Integer is tried first because BigDecimal also accepts "12" (scale 0), which
                    // would give "D0" instead of "I".
                    new BigInteger(field);
                    sb.append(INTEGER);
                }
                catch (NumberFormatException nfe) {
                    try {
                        // Exponent forms fail BigInteger but pass here, and their scale can be
                        // negative. For example "1e3" gives "D-3".
                        BigDecimal decimal = new BigDecimal(field);
                        sb.append(DECIMAL).append(decimal.scale());
                    }
                    catch (NumberFormatException nfe2) {
                        // Anything that does not parse as a number, including an empty field,
                        // becomes a string.
                        sb.append(STRING);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Get the Diffusion string representation and details for a Java object of Number or subclass type.
     *
     * For known Number subclasses or instances, these details are used.
     *
     * Integer types integer
     * BigDecimal decimal with its own scale
     * Double, Float decimal with scale 2
     * Others strings
     *
     * @param value the number
     * @return the details and content for the number
     */
    private Pair<TopicDetails, Bytes> getNumberDetails(Number value) {
        // Integer-like types map to integer metadata. BigDecimal keeps its own scale. Double and
        // Float are rounded to two places. Any other Number is sent as its string form.
        String initialValue;
        TopicDetails details;
        if (value instanceof Integer
            || value instanceof BigInteger
            || value instanceof Long
            || value instanceof Short
            || value instanceof Byte
            || value instanceof AtomicInteger
            || value instanceof AtomicLong
            ) {
            initialValue = value.toString();
            details = theDefaultIntegerDetails;
        }
        else if (value instanceof BigDecimal) {
            initialValue = value.toString();
            // For example, 1.234 has scale 3 and gets its own cached scale-3 details. Scale 2
            // falls back to the default decimal.
            details = getDecimalDetailsForScale(((BigDecimal)value).scale());
        }
        else if (value instanceof Double) {
            // Rounds the printed decimal form rather than the exact binary value. For example
            // 1.005 gives "1.01", 3.14159 gives "3.14" and 2.0 gives "2.00".
            initialValue = new BigDecimal(Double.toString((Double) value)).setScale(2, RoundingMode.HALF_UP).toString();
            details = theDefaultDecimalDetails;
        }
        else if (value instanceof Float) {
            initialValue = new BigDecimal(Float.toString((Float) value)).setScale(2, RoundingMode.HALF_UP).toString();
            details = theDefaultDecimalDetails;
        }
        else {
            // Just try a toString
            initialValue = value.toString();
            details = theDefaultStringDetails;
        }
        return Pair.of(details, (Bytes)new ContentImpl(initialValue));

    }

    /**
     * Get or create details for a record key.
     * @param key the key
     * @return the details
     */
    private RecordTopicDetails getRecordTopicDetails(String key) {
        // Same first-stored-wins pattern as getDetailsForType, so equal keys share one details
        // instance.
        RecordTopicDetails details = theRecordTopicDetails.get(key);
        if (details == null) {
            RecordTopicDetails newDetails = createRecordTopicDetailsFromKey(key);
            details = theRecordTopicDetails.putIfAbsent(key, newDetails);
            if (details == null) {
                details = newDetails;
            }
        }
        return details;
    }

    /**
     * Convert a record key to details.
     * @param key the record key
     * @return the new details
     */
    private RecordTopicDetails createRecordTopicDetailsFromKey(String key) {
        // The content is named C, records R1, R2, ... and fields F1, F2, ..., with field numbering
        // restarting in each record. For example, "I,D2;S" gives R1{F1 integer, F2 decimal scale
        // 2}, R2{F1 string}.
        MContent.Builder contentBuilder = theMetadataFactory.contentBuilder(CONTENT_NAME);
        int recordNumber = 0;
        for (String recordEntry: key.split(";")) {
            recordNumber++;
            MRecord.Builder recBuilder = theMetadataFactory.recordBuilder(RECORD_NAME + recordNumber);
            int fieldNumber = 0;
            for (String fieldEntry: recordEntry.split(",")) {
                fieldNumber++;
                String fieldName = FIELD_NAME + fieldNumber;
                if (STRING.equals(fieldEntry)) {
                    recBuilder.add(theMetadataFactory.string(fieldName));
                }
                else if (INTEGER.equals(fieldEntry)) {
                    recBuilder.add(theMetadataFactory.integer(fieldName));
                }
                else {
                    // The token after "D" may be negative. For example "D-3" gives scale -3.
                    recBuilder.add(scaledDecimal(fieldName, Integer.parseInt(fieldEntry.substring(1))));
                }
            }
            contentBuilder.add(recBuilder.build());
        }

        return  new RecordTopicDetailsImpl.Builder()
            .metadata(contentBuilder.build())
            .build();
    }

    /**
     * Get or create details for a decimal with a specific scale.
     * @param  scale the decimal's scale
     * @return the details
     */
    private SingleValueTopicDetails getDecimalDetailsForScale(int scale) {
        // Scale 2 is served by the shared default and is never stored in theScaledDecimalDetails.
        if (scale == 2) {
            // Default scale is 2
            return theDefaultDecimalDetails;
        }
        SingleValueTopicDetails details = theScaledDecimalDetails.get(scale);
        if (details == null) {
            SingleValueTopicDetails newDetails = theBuilderFactory.newDetailsBuilder(SingleValueTopicDetails.Builder.class)
                .metadata(scaledDecimal(FIELD_NAME, scale))
                .build();
            details = theScaledDecimalDetails.putIfAbsent(scale, newDetails);
            if (details == null) {
                details = newDetails;
            }
        }
        return details;
    }

    /**
     * @param name Metadata field name
     * @param scale Decimal scale
     * @return Decimal metadata of scale
     */
    private MDecimalString scaledDecimal(String name, int scale) {
        return theMetadataFactory
            .decimalBuilder(name)
            .scale(scale)
            .build();
    }
}
