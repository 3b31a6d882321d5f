/*
 * Converts a StringSetHierarchyIndexWrapper to and from a stream. write flattens the index to a
 * key-to-string-set map, and readUnchecked rebuilds a fresh index from those entries and wraps it.
 */
package com.dortaria.diffusion.clustering.routing.hazelcast.serialisers;

import com.dortaria.diffusion.clustering.routing.hazelcast.StringSetHierarchyIndexWrapper;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.collections.HierarchyIndex;
import com.dortaria.diffusion.topics.collections.HierarchyIndexBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A serialiser for {@link StringSetHierarchyIndexWrapper}.
 */
public final class StringSetHierarchyIndexWrapperSerialiser extends AbstractSerialiser<StringSetHierarchyIndexWrapper> {

    /**
     * Each read calls build on this shared builder and gets its own index, configured without
     * thread safety.
     */
    private static final HierarchyIndexBuilder<Set<String>> HIERARCHY_INDEX_BUILDER =
        new HierarchyIndexBuilder<Set<String>>().withThreadSafety(false);

    @Override
    protected StringSetHierarchyIndexWrapper readUnchecked(final InputStream in) throws IOException {
        final HierarchyIndex<Set<String>> index = HIERARCHY_INDEX_BUILDER.build();

        // The read expects a 32-bit count followed by that many key and string-collection pairs,
        // matching what writeMap emits. A zero count gives an empty index.
        final int size = EncodedDataCodec.readInt32(in);
        for (int i = 0; i < size; i++) {
            final String key = EncodedDataCodec.readString(in);
            final Set<String> value = new HashSet<>(readStrings(in));
            // If a key repeats, putIfAbsent keeps the first set read.
            index.putIfAbsent(key, value);
        }

        return new StringSetHierarchyIndexWrapper(index);
    }

    @Override
    public void write(final OutputStream out, final StringSetHierarchyIndexWrapper value) throws IOException {
        final Map<String, Set<String>> map = value.asMap();
        EncodedDataCodec.writeMap(out, EncodedDataCodec::writeString, AbstractSerialiser::writeStrings, map);
    }
}
