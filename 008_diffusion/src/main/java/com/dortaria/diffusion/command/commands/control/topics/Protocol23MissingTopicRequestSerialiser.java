/*
 * Encodes and decodes a MissingTopicRequest in the "protocol23" form. The selector, the session
 * property map and the server names go through EncodedDataCodec, and the conversation context is
 * handed to the ConversationIdSerialiser supplied at construction. write and readUnchecked mirror
 * each other field for field, so a change to one needs the same change to the other.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for the Protocol 23 version of {@link MissingTopicRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "protocol23-missing-topic-request", valueType = MissingTopicRequest.class)
public final class Protocol23MissingTopicRequestSerialiser extends AbstractSerialiser<MissingTopicRequest> {

    /**
     * Held for the serialiser's lifetime and used by both write and readUnchecked, so the context
     * is encoded and decoded by the same rules.
     */
    private final ConversationIdSerialiser theConversationIDSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser
     *            the {@link ConversationIdSerialiser} with which to
     *            serialise/deserialise the {@link MissingTopicRequest}
     */
    public Protocol23MissingTopicRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        super();
        theConversationIDSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MissingTopicRequest request) throws IOException {
        EncodedDataCodec.writeString(out, request.getSelector());
        EncodedDataCodec.writeStringMap(out, request.getSessionProperties());
        EncodedDataCodec.writeStrings(out, request.getServers());
        // The context is written last, after the three codec fields, and readUnchecked likewise
        // reads it last.
        theConversationIDSerialiser.write(out, request.getContext());
    }

    /**
     * @see AbstractSerialiser#readUnchecked(java.io.InputStream)
     */
    @Override
    public MissingTopicRequest readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the reads follow the write order: selector,
        // properties, servers, then the conversation id.
        return new MissingTopicRequest(
                EncodedDataCodec.readString(in),
                EncodedDataCodec.readStringMap(in),
                EncodedDataCodec.readStrings(in),
                theConversationIDSerialiser.read(in));
    }

}
