/*
 * Converts a missing topic propagation request to and from a byte stream as a session id followed
 * by a topic selector. Each part goes to the serialiser injected for it. No tag or length marks
 * where one field ends and the next begins. The write and read methods therefore have to keep
 * exactly the same order.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.serialisers.TopicSelectorSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Missing topic propagation request serialiser.
 */
@Immutable
@CommandSerialiser(spec = "missing-topic-propagation-request", valueType = MissingTopicPropagationRequest.class)
public final class MissingTopicPropagationRequestSerialiser extends AbstractSerialiser<MissingTopicPropagationRequest> {

    /**
     * Both delegates come from the constructor and are reused by every read and write; the class
     * keeps no other state.
     */
    private final SessionIdSerialiser sessionIdSerialiser;
    private final TopicSelectorSerialiser topicSelectorSerialiser;

    /**
     * Constructor.
     */
    public MissingTopicPropagationRequestSerialiser(
        SessionIdSerialiser sessionIdSerialiser,
        TopicSelectorSerialiser topicSelectorSerialiser) {

        super(MissingTopicPropagationRequest.class);

        this.sessionIdSerialiser = sessionIdSerialiser;
        this.topicSelectorSerialiser = topicSelectorSerialiser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MissingTopicPropagationRequest readUnchecked(InputStream in) throws IOException {
        // Reads in the order write emits them, session id first and then selector; a change to
        // either method's order has to be made in the other as well.
        InternalSessionId sessionId = sessionIdSerialiser.read(in);
        InternalTopicSelector topicSelector = topicSelectorSerialiser.read(in);
        return new MissingTopicPropagationRequest(sessionId, topicSelector);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(OutputStream out, MissingTopicPropagationRequest request) throws IOException {
        sessionIdSerialiser.write(out, request.getSessionId());
        topicSelectorSerialiser.write(out, request.getTopicSelector());
    }
}
