/*
 * Writes a conversation ID as its 64-bit value through EncodedDataCodec and reads it back the same
 * way, so any long, including the one-way ID of -1, round-trips unchanged.
 */
package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
public final class ConversationIdSerialiser extends AbstractSerialiser<ConversationId> {

    public ConversationIdSerialiser() {
        super(ConversationId.class);
    }

    @Override
    public void write(final OutputStream out, final ConversationId cid) throws IOException {
        EncodedDataCodec.writeInt64(out, cid.getId());
    }

    @Override
    public ConversationId readUnchecked(final InputStream in) throws IOException {
        // The decoded value is wrapped as it is, with no check that it lies in any range.
        return new ConversationId(EncodedDataCodec.readInt64(in));
    }

}
