/*
 * Encodes a FetchQuery to a stream and decodes it again, writing fields in a fixed order: the
 * selector string, the range, the topic type set packed into one 64-bit value, the values and
 * properties flags, then the limit and maximum result size as 32-bit ints. No field tags are
 * written, so write and readUnchecked must keep the same order. Changing the order on only one
 * side breaks decoding. The range goes out as two optional limits, from then to, each a presence
 * byte optionally followed by a path and an inclusion flag.
 */
package com.dortaria.diffusion.command.commands.fetch;

import static com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes.TOPIC_TYPES;
import static com.dortaria.diffusion.command.commands.fetch.FetchRange.UNBOUNDED;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readBoolean;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt32;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt64;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeBoolean;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeInt32;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeInt64;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeString;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchRange.Limit;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link FetchQuery}.
 */
@Immutable
@CommandSerialiser(spec = "fetch-query", valueType = FetchQuery.class)
public final class FetchQuerySerialiser extends AbstractSerialiser<FetchQuery> {

    @Override
    public void write(OutputStream out, FetchQuery query) throws IOException {
        writeString(out, query.getSelector());
        writeRange(out, query.getRange());
        writeInt64(
            out,
            TOPIC_TYPES.converter().setToLong(query.getTopicTypes()));
        writeBoolean(out, query.isWithValues());
        writeBoolean(out, query.isWithProperties());
        writeInt32(out, query.getLimit());
        writeInt32(out, query.getMaximumResultSize());
    }

    private void writeRange(OutputStream out, FetchRange range)
        throws IOException {
        // The unbounded range is written as two absent limits, which is byte-for-byte the same as
        // a range whose from and to are both null; readRange turns either back into UNBOUNDED.
        if (UNBOUNDED.equals(range)) {
            writeByte(out, (byte) 0);
            writeByte(out, (byte) 0);
        }
        else {
            writeLimit(out, range.from());
            writeLimit(out, range.to());
        }
    }

    /**
     * Writes a null limit as a single 0 byte; otherwise 1, the path, then includesPath, so
     * Limit("a/b", true) becomes 1, "a/b", true.
     */
    private void writeLimit(OutputStream out, Limit limit) throws IOException {
        if (limit == null) {
            writeByte(out, (byte) 0);
        }
        else {
            writeByte(out, (byte) 1);
            writeString(out, limit.path());
            writeBoolean(out, limit.includesPath());
        }
    }

    @Override
    protected FetchQuery readUnchecked(InputStream in)
        throws IOException {
        final String selector = readString(in);
        final FetchRange range = readRange(in);
        // The 64-bit value is turned back into a set with the same converter that produced it in
        // write.
        final Set<TopicType> topicTypes = TOPIC_TYPES.converter().longToSet(readInt64(in), TopicType.UNKNOWN_TOPIC_TYPE);
        final boolean withValues = readBoolean(in);
        final boolean withProperties = readBoolean(in);
        final int limit = readInt32(in);
        final int maximumResultSize = readInt32(in);
        return new FetchQuery(
            selector,
            range,
            topicTypes,
            withValues,
            withProperties,
            limit,
            maximumResultSize);
    }

    private FetchRange readRange(InputStream in) throws IOException {
        final Limit fromLimit = readLimit(in);
        final Limit toLimit = readLimit(in);
        // Two absent limits give the shared UNBOUNDED constant, so a later write takes its equals
        // branch; if only one side is present, the other stays null inside the new FetchRange.
        if (fromLimit == null && toLimit == null) {
            return UNBOUNDED;
        }
        else {
            return new FetchRange(fromLimit, toLimit);
        }
    }

    private Limit readLimit(InputStream in) throws IOException {
        final byte option = readByte(in);
        // Only 0 means absent; any other byte value is read as a present limit.
        if (option == (byte) 0) {
            return null;
        }
        else {
            return new Limit(readString(in), readBoolean(in));
        }
    }
}
