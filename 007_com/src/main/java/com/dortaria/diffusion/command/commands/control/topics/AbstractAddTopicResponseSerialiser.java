/*
 * Encodes add-topic responses as one status byte, followed by one reason byte only when the status
 * is FAIL. Status codes come from a static converter shared by every subclass, while each protocol
 * subclass supplies the fail-reason converter, so only the reason numbering varies between
 * versions. On read, the statuses that carry no reason return shared response constants, and only
 * FAIL builds a new response.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An abstract serialiser for {@link AddTopicResponse}.
 *
 */
public abstract class AbstractAddTopicResponseSerialiser extends AbstractSerialiser<AddTopicResponse>{

    /**
     * Status converter.
     */
    private static final EnumConverter<AddTopicResponse.Status> STATUS_CONVERTER =
            new EnumConverter.Builder<>(AddTopicResponse.Status.class)
            .bimap(0, AddTopicResponse.Status.OK)
            .bimap(2, AddTopicResponse.Status.FAIL)
            .bimap(3, AddTopicResponse.Status.CACHE_FAILURE)
            .bimap(1, AddTopicResponse.Status.OK_CACHED)
            .build();

    /**
     * Reason converter.
     */
    private final EnumConverter<TopicAddFailReason> topicAddFailReasonConverter;

    /**
     * Constructor.
     *
     * @param topicAddFailReasonConverter
     */
    protected AbstractAddTopicResponseSerialiser(EnumConverter<TopicAddFailReason> topicAddFailReasonConverter) {
        this.topicAddFailReasonConverter = topicAddFailReasonConverter;
    }

    @Override
    public void write(OutputStream out, AddTopicResponse value) throws IOException {
        AddTopicResponse.Status status = value.getStatus();
        EncodedDataCodec.writeByte(out, STATUS_CONVERTER.toByte(status));
        // Only FAIL carries a reason, so responses with OK, OK_CACHED or CACHE_FAILURE are exactly
        // one byte long.
        if (status == AddTopicResponse.Status.FAIL) {
            EncodedDataCodec.writeByte(out, topicAddFailReasonConverter.toByte(value.getFailReason()));
        }
    }

    @Override
    protected AddTopicResponse readUnchecked(InputStream in) throws IOException {
        // For example, status byte 3 maps to CACHE_FAILURE, which is returned as the RECACHE
        // constant, and byte 2 maps to FAIL, which makes the next byte a reason.
        AddTopicResponse.Status status = STATUS_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        switch (status) {
            case OK:
                return AddTopicResponse.OK;
            case OK_CACHED:
                return AddTopicResponse.OK_CACHED;
            case CACHE_FAILURE:
                return AddTopicResponse.RECACHE;
            case FAIL:
                // The reason byte is read only on this branch, which matches write, where a reason
                // byte is only emitted after a FAIL status.
                return new AddTopicResponse(topicAddFailReasonConverter.fromByte(EncodedDataCodec.readByte(in)));
            default:
                // Any status without a case above ends decoding with an IOException.
                throw new IOException("Unexpected status");
        }
    }
}
