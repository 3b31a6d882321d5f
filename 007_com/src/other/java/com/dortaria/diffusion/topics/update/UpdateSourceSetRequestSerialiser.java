/*
 * Encodes a request to set a topic's value through an update source as the conversation id, the
 * topic path, and the value bytes written as a 32-bit length followed by the raw bytes. Reading
 * consumes the same sequence and wraps the bytes in an array-backed value. It relies on Java's
 * left-to-right evaluation of constructor arguments to keep the order.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateSourceSetRequest}s.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-source-set-request", valueType = UpdateSourceSetRequest.class)
public final class UpdateSourceSetRequestSerialiser
    extends AbstractSerialiser<UpdateSourceSetRequest> {

    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the {@link ConversationIdSerialiser} to
     *     use.
     */
    public UpdateSourceSetRequestSerialiser(
        ConversationIdSerialiser conversationIdSerialiser) {

        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateSourceSetRequest request)
        throws IOException {

        theConversationIdSerialiser.write(out, request.getConversationId());
        EncodedDataCodec.writeString(out, request.getTopicPath());

        final IBytes value = request.getValue();
        // For a 3-byte value, this writes the length 3 as a 32-bit integer and copyTo then writes
        // the three bytes. readByteArray takes that pair back in one call.
        EncodedDataCodec.writeInt32(out, value.length());
        value.copyTo(out);
    }

    @Override
    protected UpdateSourceSetRequest readUnchecked(InputStream in)
        throws IOException {

        return new UpdateSourceSetRequest(
            theConversationIdSerialiser.read(in),
            EncodedDataCodec.readString(in),
            new ArrayIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
