/*
 * Encodes server metrics in two passes. The first pass writes an entity count and, for each
 * entity, its name and list of metric names; the second writes one array of long values per entity
 * in the same order. Reading repeats both passes using the single count, so value arrays are
 * matched to entities purely by position. writeLongs and readLongs are package-visible helpers for
 * a length-prefixed long array.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ServerMetrics}: the number of entities, each
 * entity's name and metric names, then for each entity its values.
 */
@Immutable
public final class ServerMetricsSerialiser extends AbstractSerialiser<ServerMetrics> {

    @Override
    public void write(OutputStream out, ServerMetrics value) throws IOException {
        final List<Pair<String, List<String>>> entities = value.getEntities();
        EncodedDataCodec.writeInt32(out, entities.size());
        for (Pair<String, List<String>> entity : entities) {
            EncodedDataCodec.writeString(out, entity.getFirst());
            EncodedDataCodec.writeStrings(out, entity.getSecond());
        }
        // No separate count is written for the value arrays. The reader takes exactly as many
        // arrays as there are entities, so getValues and getEntities must have the same number of
        // entries.
        for (long[] values : value.getValues()) {
            writeLongs(out, values);
        }
    }

    @Override
    protected ServerMetrics readUnchecked(InputStream in) throws IOException {
        final int n = EncodedDataCodec.readInt32(in);
        // Rejects a negative count before it reaches the ArrayList constructor, which would
        // otherwise throw IllegalArgumentException instead of IOException.
        if (n < 0) {
            throw new IOException("Invalid entity count: " + n);
        }
        final List<Pair<String, List<String>>> entities = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            final String name = EncodedDataCodec.readString(in);
            entities.add(Pair.of(name, EncodedDataCodec.readStrings(in)));
        }
        // Reuses n for the second pass. For example, with 2 entities the stream holds name, names,
        // name, names, then two long arrays.
        final List<long[]> values = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            values.add(readLongs(in));
        }
        return new ServerMetrics(entities, values);
    }

    /**
     * Write a count, then the values.
     */
    static void writeLongs(OutputStream out, long[] values) throws IOException {
        EncodedDataCodec.writeInt32(out, values.length);
        for (long v : values) {
            EncodedDataCodec.writeInt64(out, v);
        }
    }

    /**
     * Read values written by {@link #writeLongs(OutputStream, long[])}.
     */
    static long[] readLongs(InputStream in) throws IOException {
        final int n = EncodedDataCodec.readInt32(in);
        // Rejects a negative length, which new long[n] would otherwise turn into
        // NegativeArraySizeException.
        if (n < 0) {
            throw new IOException("Invalid value count: " + n);
        }
        final long[] values = new long[n];
        for (int i = 0; i < n; i++) {
            values[i] = EncodedDataCodec.readInt64(in);
        }
        return values;
    }
}
