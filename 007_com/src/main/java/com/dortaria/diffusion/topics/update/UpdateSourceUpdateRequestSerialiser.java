/*
 * Converts an update source's update request to and from a byte stream as three fields in a fixed
 * order: the conversation id, the topic path as an encoded string, then the update. Writing and
 * reading go field by field through the same two injected serialisers and the shared string codec,
 * so both sides must keep one order for a stream to round-trip.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.content.update.UpdateSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateSourceUpdateRequest}s.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-source-update-request",
    valueType = UpdateSourceUpdateRequest.class)
public final class UpdateSourceUpdateRequestSerialiser
    extends AbstractSerialiser<UpdateSourceUpdateRequest> {

    private final ConversationIdSerialiser theConversationIdSerailiser;
    private final UpdateSerialiser theUpdateSerailiser;

    /**
     * Constructor.
     * @param conversationIdSerialiser the conversation Id serialiser.
     * @param updateSerialiser the update serialiser.
     */
    public UpdateSourceUpdateRequestSerialiser(
        ConversationIdSerialiser conversationIdSerialiser,
        UpdateSerialiser updateSerialiser) {

        theConversationIdSerailiser = conversationIdSerialiser;
        theUpdateSerailiser = updateSerialiser;
    }

    @Override
    public void write(
        OutputStream out,
        UpdateSourceUpdateRequest request) throws IOException {

        // This method writes no field tags of its own, so readUnchecked relies on position alone
        // and must read id, path and update in exactly this order.
        theConversationIdSerailiser.write(out, request.getConversationId());
        EncodedDataCodec.writeString(out, request.getTopicPath());
        theUpdateSerailiser.write(out, request.getUpdate());
    }

    @Override
    protected UpdateSourceUpdateRequest readUnchecked(InputStream in)
        throws IOException {

        // Java evaluates constructor arguments left to right, so the three reads consume the
        // stream in the order write produced them.
        return new UpdateSourceUpdateRequest(
            theConversationIdSerailiser.read(in),
            EncodedDataCodec.readString(in),
            theUpdateSerailiser.read(in));
    }
}
