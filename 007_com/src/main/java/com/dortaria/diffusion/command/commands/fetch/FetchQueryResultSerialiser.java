/*
 * Writes and reads a fetch query result as a list of string maps holding the property sets, a list
 * of per-topic results, and a trailing hasMore flag. Each topic result carries an int index into
 * that property list in place of its own map. The static helpers writeTopicResult and
 * readTopicResult each handle one topic and are passed to the codec's collection writer and list
 * reader, so the two must agree field by field.
 */
package com.dortaria.diffusion.command.commands.fetch;

import static com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes.TOPIC_TYPES;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link FetchQueryResult}: the property maps, the topic
 * results, then whether there are more results. Each topic result is the
 * path, the topic type, the value if there is one, the index of its
 * properties and the size of its value.
 */
@Immutable
@CommandSerialiser(spec = "fetch-query-result", valueType = FetchQueryResult.class)
public final class FetchQueryResultSerialiser extends AbstractSerialiser<FetchQueryResult> {

    @Override
    public void write(OutputStream out, FetchQueryResult result) throws IOException {
        EncodedDataCodec.writeCollection(out, EncodedDataCodec::writeStringMap, result.properties());
        EncodedDataCodec.writeCollection(out, FetchQueryResultSerialiser::writeTopicResult, result.results());
        EncodedDataCodec.writeBoolean(out, result.hasMore());
    }

    @Override
    protected FetchQueryResult readUnchecked(InputStream in) throws IOException {
        final List<Map<String, String>> properties =
            EncodedDataCodec.readList(in, EncodedDataCodec::readStringMap);
        final List<FetchTopicResult> results =
            EncodedDataCodec.readList(in, FetchQueryResultSerialiser::readTopicResult);
        return new FetchQueryResult(properties, results, EncodedDataCodec.readBoolean(in));
    }

    private static void writeTopicResult(OutputStream out, FetchTopicResult result) throws IOException {
        EncodedDataCodec.writeString(out, result.path());
        // The type is stored as the byte the TOPIC_TYPES converter assigns to it, not as the enum
        // ordinal.
        EncodedDataCodec.writeByte(out, TOPIC_TYPES.converter().toByte(result.type()));
        // The value may be null, so it goes through writeNullable, which readTopicResult mirrors
        // with readNullable.
        EncodedDataCodec.writeNullable(
            out,
            (o, value) -> EncodedDataCodec.writeByteArray(o, value.toByteArray()),
            result.value());
        EncodedDataCodec.writeInt32(out, result.propertiesIndex());
        // sizeInfo is dereferenced here, so every result must carry one even when it has no value.
        final FetchTopicSizeInfo sizeInfo = result.sizeInfo();
        EncodedDataCodec.writeInt32(out, sizeInfo.valueSize());
        EncodedDataCodec.writeInt32(out, sizeInfo.valueCount());
        // The 64-bit total is written for every topic type, so the reader always consumes it and
        // stays aligned with the next topic.
        EncodedDataCodec.writeInt64(out, sizeInfo.valueTotalSize());
    }

    private static FetchTopicResult readTopicResult(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicType type = TOPIC_TYPES.converter().fromByte(EncodedDataCodec.readByte(in));
        final IBytes value =
            EncodedDataCodec.readNullable(in, i -> IBytes.toIBytes(EncodedDataCodec.readByteArray(i)));
        final int propertiesIndex = EncodedDataCodec.readInt32(in);
        final int valueSize = EncodedDataCodec.readInt32(in);
        final int valueCount = EncodedDataCodec.readInt32(in);
        final long valueTotalSize = EncodedDataCodec.readInt64(in);
        // All three size fields are read whatever the type, but only TIME_SERIES keeps the total.
        // For example, int32 10, int32 3, int64 30 become TimeSeriesSizeInfo(10, 3, 30) for a time
        // series, and SimpleTopicSizeInfo(10, 3) for any other type, which drops the 30.
        final FetchTopicSizeInfo sizeInfo = type == TopicType.TIME_SERIES ?
            new TimeSeriesSizeInfo(valueSize, valueCount, valueTotalSize) :
            new SimpleTopicSizeInfo(valueSize, valueCount);
        return new FetchTopicResult(path, type, value, propertiesIndex, sizeInfo);
    }
}
