/*
 * Writes TopicProperties as a 32-bit count followed by one byte key code and one string value per
 * property, and reads that layout back. Only keys the converter maps are sent, and the count is
 * taken over those same keys so that it equals the number of pairs that follow. On reading, pairs
 * whose byte the converter does not recognise are still consumed but dropped, so the result can
 * hold fewer entries than the count says.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.TopicProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Base class for {@link TopicProperties serialisers}.
 */
@Immutable
abstract class AbstractTopicPropertiesSerialiser extends AbstractSerialiser<TopicProperties> {
    private final EnumConverter<TopicProperties.Key> keyConverter;

    AbstractTopicPropertiesSerialiser(EnumConverter<TopicProperties.Key> keyConverter) {
        this.keyConverter = keyConverter;
    }

    @Override
    public final void write(OutputStream out, TopicProperties value) throws IOException {
        final Map<TopicProperties.Key, String> map = value.getPropertyMap();

        // Write the number of properties to expect
        int filteredSize = 0;
        // A separate counting pass is needed because the count goes out before the pairs; with
        // three entries of which one key is unmapped, 2 is written and then two pairs.
        for (final Map.Entry<TopicProperties.Key, String> entry : map.entrySet()) {
            if (keyConverter.isMapped(entry.getKey())) {
                ++filteredSize;
            }
        }
        EncodedDataCodec.writeInt32(out, filteredSize);

        // Write the properties
        for (final Map.Entry<TopicProperties.Key, String> entry : map.entrySet()) {
            final TopicProperties.Key k = entry.getKey();
            if (keyConverter.isMapped(k)) {
                EncodedDataCodec.writeByte(out, keyConverter.toByte(k));
                EncodedDataCodec.writeString(out, entry.getValue());
            }
        }
    }

    @Override
    protected final TopicProperties readUnchecked(InputStream in) throws IOException {
        final int n = EncodedDataCodec.readInt32(in);
        final Map<TopicProperties.Key, String> map = new HashMap<>(n);
        for (int i = 0; i < n; ++i) {
            // Both the key byte and the value are read before the key is checked, so an
            // unrecognised key still leaves the stream at the start of the next pair.
            final byte b = EncodedDataCodec.readByte(in);
            final String v = EncodedDataCodec.readString(in);
            final TopicProperties.Key k = keyConverter.fromByte(b, null);
            if (k != null) {
                // A key byte that appears twice keeps the later value.
                map.put(k, v);
            }
        }
        return new TopicProperties(map);
    }
}
