/*
 * Converts a MissingTopicRequest to and from a byte stream by handing each of its three parts to
 * an injected serialiser: first the session ID, then the topic selector, then the conversation ID.
 * write and readUnchecked walk the fields in that same fixed order. The stream carries no field
 * tags, so both sides must agree on the sequence. The class holds only the three final delegates,
 * so one instance can serve any number of requests.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.serialisers.TopicSelectorSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser of {@link MissingTopicRequest}.
 *
 *
 */
@Immutable
@CommandSerialiser(
    spec = "missing-topic-request",
    valueType = MissingTopicRequest.class
)
public final class MissingTopicRequestSerialiser
    extends AbstractSerialiser<MissingTopicRequest> {

    /** sessionIdSerialiser */
    private final SessionIdSerialiser sessionIdSerialiser;
    /** conversation ID serialiser */
    private final ConversationIdSerialiser conversationIDSerialiser;
    /** Topic selector serialiser */
    private final TopicSelectorSerialiser topicSelectorSerialiser;


    /**
     * Simple constructor.
     *
     * @param sessionIdSerialiser SessionId serialiser
     * @param conversationIdSerialiser ConversationId serialiser
     * @param topicSelectorSerialiser TopicSelector serialiser
     */
    public MissingTopicRequestSerialiser(
        final SessionIdSerialiser sessionIdSerialiser,
        final ConversationIdSerialiser conversationIdSerialiser,
        final TopicSelectorSerialiser topicSelectorSerialiser) {

        // Hands the value type to the base serialiser; it is the same class that the
        // CommandSerialiser annotation names as valueType.
        super(MissingTopicRequest.class);
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.conversationIDSerialiser = conversationIdSerialiser;
        this.topicSelectorSerialiser = topicSelectorSerialiser;
    }


    @Override
    public MissingTopicRequest readUnchecked(
        final InputStream in)
        throws IOException {

        // The reads must follow the order used in write exactly; swapping two of these lines would
        // hand one delegate bytes written by another.
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        final InternalTopicSelector selector = topicSelectorSerialiser.read(in);
        final ConversationId cid = conversationIDSerialiser.read(in);
        return new MissingTopicRequest(sessionId, selector, cid);
    }

    @Override
    public void write(
        final OutputStream out,
        final MissingTopicRequest request)
        throws IOException {

        // The conversation ID comes from the request's context and is written last, matching the
        // third read in readUnchecked.
        sessionIdSerialiser.write(out, request.getSessionId());
        topicSelectorSerialiser.write(out, request.getTopicSelector());
        conversationIDSerialiser.write(out, request.getContext());
    }

}
