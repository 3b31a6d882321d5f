/*
 * Converts an update-stream add-topic response to and from bytes. The encoding is one byte for the
 * topic creation result, followed by the stream id. The stream id is encoded by the injected
 * stream id serialiser. Reading and writing handle the two parts in the same order.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link UpdateStreamAddTopicResponse}.
 *
 */
@CommandSerialiser(
        spec = "update-stream-add-topic-response",
        valueType = UpdateStreamAddTopicResponse.class)
public final class UpdateStreamAddTopicResponseSerialiser extends AbstractSerialiser<UpdateStreamAddTopicResponse> {

    /**
     * Maps CREATED to byte 0 and EXISTS to byte 1 in both directions, so reading and writing share
     * one table and their codes stay symmetric.
     */
    private static final EnumConverter<TopicCreationResult> CONVERTER =
            new EnumConverter.Builder<TopicCreationResult>(TopicCreationResult.class)
                    .bimap((byte)0, TopicCreationResult.CREATED)
                    .bimap((byte)1, TopicCreationResult.EXISTS)
                    .build();

    /**
     * Encodes the stream id part that follows the result byte. It is supplied by the caller rather
     * than built here.
     */
    private final UpdateStreamIdSerialiser updateStreamIdSerialiser;

    public UpdateStreamAddTopicResponseSerialiser(UpdateStreamIdSerialiser updateStreamIdSerialiser) {
        super();
        this.updateStreamIdSerialiser = updateStreamIdSerialiser;
    }

    @Override
    protected UpdateStreamAddTopicResponse readUnchecked(InputStream in) throws IOException {
        // The result byte is read first to match the order write emits; reading the stream id
        // first would misinterpret the bytes.
        TopicCreationResult result = CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        UpdateStreamId streamId = updateStreamIdSerialiser.readUnchecked(in);

        return new UpdateStreamAddTopicResponse(result, streamId);
    }

    @Override
    public void write(OutputStream out, UpdateStreamAddTopicResponse value) throws IOException {
        // For example, an EXISTS response is written as byte 1, followed by the stream id bytes.
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(value.getCreationResult()));
        updateStreamIdSerialiser.write(out, value.getStreamId());
    }
}
