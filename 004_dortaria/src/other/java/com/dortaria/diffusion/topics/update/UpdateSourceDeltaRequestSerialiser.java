/*
 * Encodes an UpdateSourceDeltaRequest as four fields in a fixed order. They are the conversation
 * id through the injected ConversationIdSerialiser, the topic path string, the delta id as an
 * Int32, then the delta bytes. readUnchecked rebuilds the request by reading the same four fields
 * in the same order, so a change to one side must be made to the other.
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
 * Serialiser for {@link UpdateSourceDeltaRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-source-delta-request", valueType = UpdateSourceDeltaRequest.class)
public final class UpdateSourceDeltaRequestSerialiser extends AbstractSerialiser<UpdateSourceDeltaRequest> {
    /**
     * Held for both directions, so the id is written and read by one serialiser.
     */
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerailiser the serialiser for {@link ConversationId}.
     */
    public UpdateSourceDeltaRequestSerialiser(ConversationIdSerialiser conversationIdSerailiser) {
        super(UpdateSourceDeltaRequest.class);
        theConversationIdSerialiser = conversationIdSerailiser;
    }

    @Override
    public void write(OutputStream out, UpdateSourceDeltaRequest request) throws IOException {
        theConversationIdSerialiser.write(out, request.getConversationId());
        EncodedDataCodec.writeString(out, request.getTopicPath());
        // The delta id sits between the path and the delta bytes and is written with writeInt32,
        // matched by readInt32 when reading.
        EncodedDataCodec.writeInt32(out, request.getDeltaId());
        EncodedDataCodec.writeByteArray(out, request.getDelta());
    }

    @Override
    protected UpdateSourceDeltaRequest readUnchecked(InputStream in) throws IOException {
        // Constructor arguments are evaluated left to right, so the reads run in write order:
        // conversation id, path, delta id, then delta.
        return new UpdateSourceDeltaRequest(
            theConversationIdSerialiser.read(in),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readInt32(in),
            EncodedDataCodec.readByteArray(in));
    }
}
