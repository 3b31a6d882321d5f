/*
 * Encodes and decodes a set of session detail types as a count byte followed by one code byte per
 * type, using a fixed two-way mapping between the four types and the codes 0 to 3. The writer and
 * the reader use the same converter, so the codes written by write are the ones readUnchecked maps
 * back.
 */
package com.dortaria.diffusion.client.details.impl;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;

import com.dortaria.diffusion.client.details.SessionDetails.DetailType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for a set of {@link DetailType}s, written as a count byte
 * followed by one byte per type.
 */
@Immutable
public final class DetailTypeSetSerialiser extends AbstractSerialiser<Set<DetailType>> {

    /**
     * Enum converter for the detail type.
     */
    public static final EnumConverter<DetailType> DETAIL_TYPE_CONVERTER =
            new EnumConverter.Builder<>(DetailType.class)
                    .bimap(0, DetailType.SUMMARY)
                    .bimap(1, DetailType.LOCATION)
                    .bimap(2, DetailType.CONNECTOR_NAME)
                    .bimap(3, DetailType.SERVER_NAME)
                    .build();

    @Override
    public void write(OutputStream out, Set<DetailType> value) throws IOException {
        // The set can hold at most the four DetailType values, so the count fits in a byte;
        // writing {SUMMARY, SERVER_NAME} produces the bytes 2, 0, 3.
        writeByte(out, (byte) value.size());
        for (DetailType type: value) {
            writeByte(out, DETAIL_TYPE_CONVERTER.toByte(type));
        }
    }

    @Override
    public Set<DetailType> readUnchecked(InputStream in) throws IOException {
        // The count comes back as a signed byte, so a negative count runs no iterations and yields
        // an empty set; the EnumSet collapses a repeated code into one entry.
        int numberOfTypes = readByte(in);
        final EnumSet<DetailType> result = EnumSet.noneOf(DetailType.class);
        for (int i = 0; i < numberOfTypes; i++) {
            byte typeByte = readByte(in);
            DetailType type = DETAIL_TYPE_CONVERTER.fromByte(typeByte);
            result.add(type);
        }
        return result;
    }

}
