/*
 * Serialises a topic-event registration request as the topic path string followed by a
 * conversation ID, which is written by the injected serialiser. Reading consumes the same two
 * fields in the same order and rebuilds the request.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Has one final field that is set in the constructor, so one instance can serve many concurrent
 * calls.
 */
@Immutable
@ThreadSafe
@CommandSerialiser(
        spec = "topic-event-registration-request",
        valueType = TopicEventRegistrationRequest.class)
public final class TopicEventRegistrationRequestSerialiser extends AbstractSerialiser<TopicEventRegistrationRequest> {
    private final ConversationIdSerialiser cSerialiser;

    public TopicEventRegistrationRequestSerialiser(ConversationIdSerialiser cSerialiser) {
        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicEventRegistrationRequest req) throws IOException {
        EncodedDataCodec.writeString(out, req.getTopicPath());
        // The conversation ID goes after the path, and readUnchecked depends on that order.
        cSerialiser.write(out, req.getConversationId());
    }

    @Override
    protected TopicEventRegistrationRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        final ConversationId cid = cSerialiser.read(in);
        // The request constructor takes the conversation ID before the path, which is the reverse
        // of the wire order.
        return new TopicEventRegistrationRequest(cid, topicPath);
    }
}
