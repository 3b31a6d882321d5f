/*
 * Writes and reads a TopicSelectionType as a single byte, using a fixed table that maps each enum
 * value to a byte.
 */
package com.dortaria.diffusion.hazelcast.serialisers;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.topics.selections.TopicSelectionType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser/deserialiser for {@link TopicSelectionType}.
 */
public final class TopicSelectionTypeSerialiser implements Serialiser<TopicSelectionType> {

    /**
     * ADD is 0 and REMOVE is 1. TopicSelectionEventSerialiser reuses this table for its type byte,
     * so changing a value changes the encoding of both serialisers and stops data written with the
     * old table from reading back correctly.
     */
    static final EnumConverter<TopicSelectionType> TOPIC_SELECTION_TYPE_CONVERTER =
        new EnumConverter.Builder<>(TopicSelectionType.class)
            .bimap((byte)0, TopicSelectionType.ADD)
            .bimap((byte)1, TopicSelectionType.REMOVE)
            .build();

    @Override
    public void write(OutputStream out, TopicSelectionType value) throws IOException {
        EncodedDataCodec.writeByte(out, TOPIC_SELECTION_TYPE_CONVERTER.toByte(value));
    }

    @Override
    public TopicSelectionType read(InputStream in) throws IOException {
        return TOPIC_SELECTION_TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }

    @Override
    public Class<TopicSelectionType> getValueType() {
        return TopicSelectionType.class;
    }
}
