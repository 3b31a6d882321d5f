/*
 * Encodes an add topic response as one status byte, followed by one fail reason byte only when the
 * status is FAIL. Two nested EnumConverter subclasses supply the byte for each constant of
 * AddTopicResponse.Status and of TopicAddFailReason. On read, non-failing statuses return the
 * shared AddTopicResponse constants rather than new objects. FAIL reads the extra reason byte and
 * builds a new response from it.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResponse.Status;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandSerialiser(
    spec = "add-topic-response",
    valueType = AddTopicResponse.class
)
public class AddTopicResponseSerialiser extends
    AbstractSerialiser<AddTopicResponse> {
    /**
     * Each converter is created once per serialiser instance and reused for every read and write.
     */
    private final TopicAddFailReasonConverter topicAddFailReasonConverter =
        new TopicAddFailReasonConverter();
    private final StatusConverter statusConverter =
        new StatusConverter();

    public AddTopicResponseSerialiser() {
        super(AddTopicResponse.class);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.io.serialisation.Serialiser#
     * write(java.io.OutputStream, java.lang.Object)
     */
    @Override
    public void write(OutputStream out, AddTopicResponse response) throws IOException {
        final Status status = response.getStatus();
        // With the mappings below, an OK response is written as the single byte 0, and a FAIL
        // response with reason EXISTS as byte 2 then byte 1.
        EncodedDataCodec.writeByte(out, statusConverter.toByte(status));
        // The reason byte is written only for FAIL. readUnchecked consumes it only in that case,
        // which keeps the stream aligned for whatever follows.
        if (status == Status.FAIL) {
            EncodedDataCodec.writeByte(out, topicAddFailReasonConverter.toByte(response.getFailReason()));
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.io.serialisation.Serialiser#read(java.io
     * .InputStream)
     */
    @Override
    protected AddTopicResponse readUnchecked(InputStream in) throws IOException {
        final Status status = statusConverter.fromByte(EncodedDataCodec.readByte(in));
        switch (status) {
        case OK:
            return AddTopicResponse.OK;
        case OK_CACHED:
            return AddTopicResponse.OK_CACHED;
        case CACHE_FAILURE:
            // Status CACHE_FAILURE is mapped to the constant named RECACHE, not to a constant of
            // the same name.
            return AddTopicResponse.RECACHE;
        case FAIL:
            return new AddTopicResponse(topicAddFailReasonConverter.fromByte(EncodedDataCodec.readByte(in)));
        // The four cases above cover every Status constant, so this branch is reached only for a
        // status not handled here.
        default:
            throw new IOException("Unexpected status");
        }
    }

    private static final class StatusConverter extends EnumConverter<Status> {

        /**
         * Constructor.
         */
        private StatusConverter() {
            // Status codes are set per constant, not by declaration order. FAIL is 2 and
            // CACHE_FAILURE is 3, even though FAIL is declared before CACHE_FAILURE.
            super(Status.class, new ByteValues<Status>() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public byte value(Status e) {
                    switch (e) {
                    case OK:
                        return 0;
                    case OK_CACHED:
                        return 1;
                    case CACHE_FAILURE:
                        return 3;
                    case FAIL:
                        return 2;
                    default:
                        // value throws IllegalArgumentException for any Status constant that has
                        // no case here.
                        throw new IllegalArgumentException();
                    }
                }
            });
        }
    }

    private static final class TopicAddFailReasonConverter extends EnumConverter<TopicAddFailReason> {

        /**
         * Constructor.
         */
        private TopicAddFailReasonConverter() {
            // Reason codes run from 1 to 9, with no 0, and they do not follow the case order; for
            // example INVALID_NAME is 3 and INVALID_DETAILS is 4. Reading and writing both use
            // this one mapping, so changing a code changes the bytes written and accepted.
            super(TopicAddFailReason.class, new ByteValues<TopicAddFailReason>() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public byte value(TopicAddFailReason e) {
                    switch (e) {
                    case EXISTS:
                        return 1;
                    case EXISTS_MISMATCH:
                        return 2;
                    case INITIALISE_ERROR:
                        return 8;
                    case INVALID_DETAILS:
                        return 4;
                    case INVALID_NAME:
                        return 3;
                    case PERMISSIONS_FAILURE:
                        return 7;
                    case TOPIC_NOT_FOUND:
                        return 6;
                    case UNEXPECTED_ERROR:
                        return 9;
                    case USER_CODE_ERROR:
                        return 5;
                    default:
                        // value throws IllegalArgumentException for any TopicAddFailReason
                        // constant that has no case above.
                        throw new IllegalArgumentException();
                    }
                }
            });
        }
    }
}
