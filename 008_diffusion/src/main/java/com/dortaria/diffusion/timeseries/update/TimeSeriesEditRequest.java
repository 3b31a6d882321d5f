/*
 * Describes an immutable edit of an existing time series entry: the topic path, the data type, the
 * sequence number of the entry to edit, and the new encoded value. Equality, hashing and the
 * string form all include the sequence number, so two edits with the same value aimed at different
 * entries are unequal. The journal context records the path, the type name and the sequence, but
 * not the value.
 */
package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A stateless time series edit request.
 *
 */
@Immutable
public final class TimeSeriesEditRequest implements Journable {

    private final String topicPath;
    private final DataType<?> dataType;
    private final long originalSequence;
    private final IBytes value;

    /**
     * Constructor.
     *
     * @param topicPath         the topic path
     * @param dataType          the data type
     * @param originalSequence  the time series entry sequence to edit
     * @param value             the value
     */
    public TimeSeriesEditRequest(String topicPath, DataType<?> dataType, long originalSequence, IBytes value) {
        this.topicPath = topicPath;
        this.dataType = dataType;
        this.originalSequence = originalSequence;
        this.value = value;
    }

    /**
     * @return the path.
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return the data type.
     */
    public DataType<?> getDataType() {
        return dataType;
    }

    /**
     * @return the original sequence.
     */
    public long getOriginalSequence() {
        return originalSequence;
    }

    /**
     * @return the raw value.
     */
    public IBytes getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        int result = topicPath.hashCode();
        result = 31 * result + dataType.hashCode();
        result = 31 * result + value.hashCode();
        // Long.hashCode XORs the high and low 32 bits of the sequence. For example, the sequence
        // 4294967296 (2^32) hashes to 1 rather than being cut down to 0, so large sequences still
        // spread across buckets.
        result = 31 * result + Long.hashCode(originalSequence);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof TimeSeriesEditRequest) {
            final TimeSeriesEditRequest other = (TimeSeriesEditRequest) o;
            // The primitive sequence comparison comes first because it is the cheapest test and
            // rejects edits to different entries before any string or byte comparison.
            return originalSequence == other.originalSequence
                    && topicPath.equals(other.topicPath)
                    && dataType.equals(other.dataType)
                    && value.equals(other.value);
        }
        return false;
    }

    @Override
    public String toString() {
        // Produces, for example, edit("a/b", type, 42, bytes), listing the fields in constructor
        // order.
        return "edit(\"" + topicPath + "\", " + dataType + ", " + originalSequence + ", " + value + ")";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        final Map<String, Object> context = new LinkedHashMap<>(3);
        context.put("path", topicPath);
        context.put("type", dataType.getTypeName());
        // The long is boxed to a Long here, so context readers see a number rather than a string.
        context.put("sequence", originalSequence);
        return context;
    }

}
