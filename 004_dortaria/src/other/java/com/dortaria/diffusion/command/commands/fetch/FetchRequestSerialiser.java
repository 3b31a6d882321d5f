/*
 * Writes and reads a fetch request as a topic selector followed by a conversation ID, each handled
 * by its injected serialiser. Both directions keep that order and write no other data, so the
 * request's wire form is exactly the two delegates' output back to back.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.serialisers.TopicSelectorSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link FetchRequest fetch} commands.
 *
 *
 */
@Immutable
@CommandSerialiser(
    spec = "fetch-request",
    valueType = FetchRequest.class
)
public final class FetchRequestSerialiser
    extends AbstractSerialiser<FetchRequest> {

    /** the conversation-ID Serialiser */
    private final ConversationIdSerialiser cidSerialiser;
    /** the topic selector serialiser */
    private final TopicSelectorSerialiser sSerialiser;


    /**
     * Simple constructor.
     *
     * @param sSerialiser serializer for topic selector
     * @param cidSerialiser serializer for conversation id
     */
    public FetchRequestSerialiser(
        final TopicSelectorSerialiser sSerialiser,
        final ConversationIdSerialiser cidSerialiser) {

        super(FetchRequest.class);

        this.sSerialiser = sSerialiser;
        this.cidSerialiser = cidSerialiser;
    }


    @Override
    public FetchRequest readUnchecked(
        final InputStream in)
        throws IOException {

        // The selector is read first because write puts it first; the conversation ID serialiser
        // then starts where the selector's bytes end.
        final InternalTopicSelector selector = sSerialiser.read(in);
        final ConversationId cid = cidSerialiser.read(in);
        return new FetchRequest(selector, cid);
    }


    @Override
    public void write(
        final OutputStream out,
        final FetchRequest command)
        throws IOException {

        sSerialiser.write(out, command.getSelector());
        // The conversation ID comes from getConversationID and is written after the selector,
        // which is the order readUnchecked reads back.
        cidSerialiser.write(out, command.getConversationID());
    }

}
