/*
 * Writes an update request to a stream as its conversation id, then its topic path as an encoded
 * string, then its update. It reads them back in that same order to rebuild the request. The id
 * and update serialisers are supplied at construction, and the codec handles the string.
 */
package com.dortaria.diffusion.sources.update;

import com.dortaria.diffusion.content.update.UpdateSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A bi-directional streaming serialiser for an
 * {@link UpdateSourceUpdateRequest}.
 */
@Immutable
public final class UpdateSourceUpdateRequestSerialiser
    extends AbstractSerialiser<UpdateSourceUpdateRequest> {

    private final ConversationIdSerialiser theConversationIdSerailiser;
    private final UpdateSerialiser theUpdateSerailiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerailiser
     *            A serialiser to write the conversation id to the stream
     * @param updateSerialiser
     *            A serialiser to write the update to the stream
     */
    public UpdateSourceUpdateRequestSerialiser(
        ConversationIdSerialiser conversationIdSerailiser,
        UpdateSerialiser updateSerialiser) {

        super(UpdateSourceUpdateRequest.class);

        theConversationIdSerailiser = conversationIdSerailiser;
        theUpdateSerailiser = updateSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateSourceUpdateRequest request)
        throws IOException {
        // The order of these three writes is the wire layout. If readUnchecked consumed them in
        // any other order, the conversation id bytes would be parsed as the topic path.
        theConversationIdSerailiser.write(out, request.getConversationId());
        EncodedDataCodec.writeString(out, request.getTopicPath());
        theUpdateSerailiser.write(out, request.getUpdate());
    }

    @Override
    protected UpdateSourceUpdateRequest readUnchecked(InputStream in)
        throws IOException {
        // Java evaluates constructor arguments left to right, so the id, path and update are read
        // in exactly the order write emitted them.
        return new UpdateSourceUpdateRequest(
            theConversationIdSerailiser.read(in),
            EncodedDataCodec.readString(in),
            theUpdateSerailiser.read(in));
    }

}
