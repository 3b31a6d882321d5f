/*
 * Writes and reads a topic event registration request as two fields in order: the topic path as an
 * encoded string, then the conversation ID through the injected ConversationIdSerialiser. No type
 * tag or length prefix of its own is added, so the reader relies on that order alone.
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
 * A serialiser for {@link TopicEventRegistrationRequest} objects.
 *
 */
@Immutable
@ThreadSafe
@CommandSerialiser(
    spec = "topic-event-registration-request",
    valueType = TopicEventRegistrationRequest.class
)
public final class TopicEventRegistrationRequestSerialiser
    extends AbstractSerialiser<TopicEventRegistrationRequest> {

    /**
     * the conversation ID serialiser
     */
    private final ConversationIdSerialiser cSerialiser;


    /**
     * Constructor.
     *
     * @param cSerialiser
     *            - serialiser for the conversation ID
     */
    public TopicEventRegistrationRequestSerialiser(
        final ConversationIdSerialiser cSerialiser) {

        super(TopicEventRegistrationRequest.class);
        this.cSerialiser = cSerialiser;
    }


    @Override
    public void write(
        final OutputStream out,
        final TopicEventRegistrationRequest req) throws IOException {

        EncodedDataCodec.writeString(out, req.getTopicPath());
        // The conversation ID goes after the path, and readUnchecked must read the two in this
        // same order.
        cSerialiser.write(out, req.getConversationId());
    }


    @Override
    protected TopicEventRegistrationRequest readUnchecked(
        final InputStream in) throws IOException {

        final String topicPath = EncodedDataCodec.readString(in);
        final ConversationId cid = cSerialiser.read(in);

        // The constructor takes the conversation ID first, the reverse of the stream order, so the
        // two locals must not be swapped when they are passed in.
        return new TopicEventRegistrationRequest(cid, topicPath);
    }

}
