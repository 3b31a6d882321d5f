/*
 * Writes and reads a set of session detail types as a count byte followed by one code byte per
 * member, using the same converter in both directions so the codes match. For example, an EnumSet
 * of SUMMARY and SERVER_NAME is written as 2, 0, 3.
 */
package com.dortaria.diffusion.client.details.impl;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.details.SessionDetails.DetailType;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for DetailType sets.
 */
@Immutable
public final class DetailTypeSetSerialiser implements Serialiser<Set<SessionDetails.DetailType>> {

    private final DetailTypeConverter detailTypeConverter = new DetailTypeConverter();

    @Override
    public void write(OutputStream out, Set<DetailType> value) throws IOException {
        // The size is narrowed to one byte; with only four detail types a set holds at most four,
        // well within range.
        EncodedDataCodec.writeByte(out, (byte) value.size());
        for (DetailType type : value) {
            EncodedDataCodec.writeByte(out, detailTypeConverter.toByte(type));
        }
    }

    @Override
    public Set<DetailType> read(InputStream in) throws IOException {
        int numberOfTypes = EncodedDataCodec.readByte(in);
        // Reading into an EnumSet means a repeated code collapses to one member and the result
        // iterates in declaration order.
        EnumSet<DetailType> result = EnumSet.noneOf(DetailType.class);

        for (int i = 0; i < numberOfTypes; i++) {
            byte typeByte = EncodedDataCodec.readByte(in);
            DetailType type = detailTypeConverter.fromByte(typeByte);
            result.add(type);
        }

        return result;
    }

    @Override
    public Class<? super Set<DetailType>> getValueType() {
        throw new UnsupportedOperationException("Not implemented");
    }
}
