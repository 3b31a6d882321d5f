/*
 * Converts an UpdateSourceSetRequest to and from a byte stream as three fields in a fixed order.
 * The conversation id goes first and is handled by the injected ConversationIdSerialiser. The
 * topic path string and the value byte array follow. write and readUnchecked must keep the same
 * order, because each read takes its field straight off the stream where the previous one ended.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateSourceSetRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-source-set-request", valueType = UpdateSourceSetRequest.class)
public final class UpdateSourceSetRequestSerialiser extends AbstractSerialiser<UpdateSourceSetRequest> {
    /**
     * Used by both write and readUnchecked, so the conversation id is encoded and decoded by the
     * same serialiser.
     */
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerailiser the serialiser for {@link ConversationId}.
     */
    public UpdateSourceSetRequestSerialiser(ConversationIdSerialiser conversationIdSerailiser) {
        super(UpdateSourceSetRequest.class);
        theConversationIdSerialiser = conversationIdSerailiser;
    }

    @Override
    public void write(OutputStream out, UpdateSourceSetRequest request) throws IOException {
        // The conversation id leads the stream, and readUnchecked reads it first.
        theConversationIdSerialiser.write(out, request.getConversationId());
        EncodedDataCodec.writeString(out, request.getTopicPath());
        EncodedDataCodec.writeByteArray(out, request.getValue());
    }

    @Override
    protected UpdateSourceSetRequest readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the three reads consume the
        // stream in the order write produced it: id, path, value.
        return new UpdateSourceSetRequest(
            theConversationIdSerialiser.read(in),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readByteArray(in));
    }
}
