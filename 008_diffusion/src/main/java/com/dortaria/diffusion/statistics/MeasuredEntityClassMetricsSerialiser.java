/*
 * Encodes class-level metrics as nested counted sections. The metric names come first, then the
 * number of label lists, and for each label list its labels, the number of value lists and, for
 * each value list, the values with their long array. Reading walks the same nesting, checks every
 * count and rebuilds the maps.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MeasuredEntityClassMetrics}: the metric names; the
 * number of dimension label lists, and for each the labels, the number of
 * dimension value lists, and for each the values and the metric values.
 */
@Immutable
public final class MeasuredEntityClassMetricsSerialiser extends AbstractSerialiser<MeasuredEntityClassMetrics> {

    @Override
    public void write(OutputStream out, MeasuredEntityClassMetrics value) throws IOException {
        EncodedDataCodec.writeStrings(out, value.getMetricNames());
        final Map<List<String>, LongValuesMap<List<String>>> metrics = value.getMetrics();
        // The count goes before the entries so that the reader knows how many label sections
        // follow. Entries are written in map iteration order, and the reader does not depend on
        // that order.
        EncodedDataCodec.writeInt32(out, metrics.size());
        for (Map.Entry<List<String>, LongValuesMap<List<String>>> byLabels : metrics.entrySet()) {
            EncodedDataCodec.writeStrings(out, byLabels.getKey());
            EncodedDataCodec.writeInt32(out, byLabels.getValue().size());
            for (Map.Entry<List<String>, long[]> byValues : byLabels.getValue().entrySet()) {
                EncodedDataCodec.writeStrings(out, byValues.getKey());
                // The long array of each dimension value list is encoded by the
                // ServerMetricsSerialiser helpers, so readUnchecked has to use the matching
                // readLongs.
                ServerMetricsSerialiser.writeLongs(out, byValues.getValue());
            }
        }
    }

    @Override
    protected MeasuredEntityClassMetrics readUnchecked(InputStream in) throws IOException {
        final List<String> metricNames = EncodedDataCodec.readStrings(in);
        // A negative count is rejected here instead of silently producing an empty map.
        final int n = readCount(in);
        final Map<List<String>, LongValuesMap<List<String>>> metrics = new HashMap<>();
        for (int i = 0; i < n; i++) {
            final List<String> labels = EncodedDataCodec.readStrings(in);
            final int m = readCount(in);
            final LongValuesMap<List<String>> values = new LongValuesMap<>();
            for (int j = 0; j < m; j++) {
                final List<String> dimensions = EncodedDataCodec.readStrings(in);
                // If a value list appears twice in one section, put keeps the later array.
                values.put(dimensions, ServerMetricsSerialiser.readLongs(in));
            }
            metrics.put(labels, values);
        }
        return new MeasuredEntityClassMetrics(metricNames, metrics);
    }

    /**
     * Reads a four-byte count and accepts zero or more. For example, 3 is returned as it is, while
     * -1 throws IOException "Invalid count: -1".
     */
    private static int readCount(InputStream in) throws IOException {
        final int n = EncodedDataCodec.readInt32(in);
        if (n < 0) {
            throw new IOException("Invalid count: " + n);
        }
        return n;
    }
}
