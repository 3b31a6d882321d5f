/*
 * Encodes an UpdateSourceUpdateRequest as its conversation id, topic path and update. The id and
 * the update are each delegated to an injected serialiser; only the path is written here directly.
 * Each delegated serialiser must read back exactly what it wrote, since the next field is read
 * straight from the same stream.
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
 * Serialiser for {@link UpdateSourceUpdateRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-source-update-request", valueType = UpdateSourceUpdateRequest.class)
public final class UpdateSourceUpdateRequestSerialiser extends AbstractSerialiser<UpdateSourceUpdateRequest> {
    /**
     * Handles the first field of the request in both write and readUnchecked.
     */
    private final ConversationIdSerialiser theConversationIdSerailiser;
    /**
     * Handles the last field, the Update, in both directions; its byte layout is whatever
     * UpdateSerialiser defines.
     */
    private final UpdateSerialiser theUpdateSerailiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerailiser the serialiser for {@link ConversationId}.
     * @param updateSerialiser the serialiser for {@link Update}.
     */
    public UpdateSourceUpdateRequestSerialiser(
        ConversationIdSerialiser conversationIdSerailiser,
        UpdateSerialiser updateSerialiser) {

        super(UpdateSourceUpdateRequest.class);
        theConversationIdSerailiser = conversationIdSerailiser;
        theUpdateSerailiser = updateSerialiser;
     }

    @Override
    public void write(OutputStream out, UpdateSourceUpdateRequest request) throws IOException {
        // The order is id, path, update, and readUnchecked reads them in that order.
        theConversationIdSerailiser.write(out, request.getConversationId());
        EncodedDataCodec.writeString(out, request.getTopicPath());
        theUpdateSerailiser.write(out, request.getUpdate());
    }

    @Override
    protected UpdateSourceUpdateRequest readUnchecked(InputStream in) throws IOException {
        // Left-to-right argument evaluation keeps the three reads in write order: id, then path,
        // then update.
        return new UpdateSourceUpdateRequest(
            theConversationIdSerailiser.read(in),
            EncodedDataCodec.readString(in),
            theUpdateSerailiser.read(in));
    }
}
