/*
 * Converts a ConversationId to and from its 64-bit numeric id using EncodedDataCodec, registered
 * as the "conversation-id" serialiser.
 */
package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialises a {@link ConversationId}
 */
@Immutable
@CommandSerialiser(
    spec = "conversation-id",
    valueType = ConversationId.class
)
public final class ConversationIdSerialiser
    extends AbstractSerialiser<ConversationId> {

    /**
     * Constructor
     */
    public ConversationIdSerialiser() {
        super(ConversationId.class);
    }

    @Override
    public void write(OutputStream out, ConversationId cid) throws IOException {
        // Only the numeric id is written, so the stream carries no other ConversationId state.
        EncodedDataCodec.writeInt64(out, cid.getId());
    }

    @Override
    public ConversationId readUnchecked(InputStream in) throws IOException {
        // Must read the same int64 encoding that write produces, so a round trip rebuilds an ID
        // with the same number.
        return new ConversationId(EncodedDataCodec.readInt64(in));
    }
}
