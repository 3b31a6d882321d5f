/*
 * Holds an immutable request to append one encoded value to a time series topic, made up of the
 * topic path, the data type and the raw bytes. Equality, hashing and the string form cover all
 * three fields. The journal context holds only the path and the type name, so the raw value stays
 * out of it.
 */
package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A stateless time series append request.
 *
 */
@Immutable
public class TimeSeriesAppendRequest implements Journable {

    private final String topicPath;
    private final DataType<?> dataType;
    private final IBytes value;

    /**
     * Constructor.
     *
     * @param topicPath the path
     * @param dataType the data type
     * @param value the value
     */
    public TimeSeriesAppendRequest(String topicPath, DataType<?> dataType, IBytes value) {
        this.topicPath = topicPath;
        this.dataType = dataType;
        this.value = value;
    }

    /**
     * @return the path.
     */
    public final String getTopicPath() {
        return topicPath;
    }

    /**
     * @return the data type.
     */
    public final DataType<?> getDataType() {
        return dataType;
    }

    /**
     * @return the raw value.
     */
    public final IBytes getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Combines the field hashes in the order path, type, value, using the usual multiplier 31.
        // Each field is dereferenced directly, so all three must be non-null to hash or compare a
        // request.
        int result = topicPath.hashCode();
        result = 31 * result + dataType.hashCode();
        result = 31 * result + value.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test is also false for null, so null needs no separate check.
        if (!(o instanceof TimeSeriesAppendRequest)) {
            return false;
        }
        final TimeSeriesAppendRequest other = (TimeSeriesAppendRequest) o;
        return topicPath.equals(other.topicPath)
            && dataType.equals(other.dataType)
            && value.equals(other.value);
    }

    @Override
    public String toString() {
        return "append(\"" + topicPath + "\", " + dataType + ", " + value + ")";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // The LinkedHashMap keeps insertion order, so "path" always comes before "type" when the
        // context is iterated.
        final Map<String, Object> context = new LinkedHashMap<>(3);
        context.put("path", topicPath);
        context.put("type", dataType.getTypeName());
        return context;
    }

}
