/*
 * Encodes a fetch request as its topic selector followed by its conversation id, handing each part
 * to the serialiser passed in; reading takes the two parts back in that same order and builds a
 * new request from them.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.TopicSelector;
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
 * Serialises a fetch request.
 *
 */
@Immutable
public final class FetchRequestSerialiser extends AbstractSerialiser<FetchRequest> {

    private final TopicSelectorSerialiser sSerialiser;
    private final ConversationIdSerialiser cidSerialiser;

    /** Constructor */
    public FetchRequestSerialiser(
            TopicSelectorSerialiser sSerialiser,
            ConversationIdSerialiser cidSerialiser) {
        super(FetchRequest.class);
        this.sSerialiser = sSerialiser;
        this.cidSerialiser = cidSerialiser;
    }

    @Override
    public FetchRequest readUnchecked(InputStream in) throws IOException {
        // Read order must match write order, selector first and conversation id second, or the
        // bytes would be split at the wrong place.
        TopicSelector selector = sSerialiser.read(in);
        ConversationId cid = cidSerialiser.read(in);
        return new FetchRequest(selector, cid);
    }

    @Override
    public void write(OutputStream out, FetchRequest command) throws IOException {
        // The selector must be an InternalTopicSelector, because the selector serialiser's write
        // takes that type; any other selector makes this cast throw ClassCastException.
        sSerialiser.write(out, (InternalTopicSelector) command.getSelector());
        cidSerialiser.write(out, command.getConversationID());
    }
}
