/*
 * Converts a StateProviderRequest to and from a stream as three fields: the session ID, the topic
 * path as an encoded string, and the conversation ID. write and readUnchecked use the same field
 * order. The session ID and conversation ID formats come from serialisers supplied to the
 * constructor.
 */
package com.dortaria.diffusion.command.commands.control.state;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link AbstractSerialiser} for {@link StateProviderRequest} objects.
 *
 */
@Immutable
@CommandSerialiser(
        spec = "state-provider-request",
        valueType = StateProviderRequest.class
)
public final class StateProviderRequestSerialiser extends AbstractSerialiser<StateProviderRequest> {
    /**
     * Both serialisers are stored as given, without null checks, and are used for every read and
     * write.
     */
    private final SessionIdSerialiser sessionIdSerialiser;
    private final ConversationIdSerialiser conversationIDSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser {@link SessionIdSerialiser}
     * @param conversationIDSerialiser {@link ConversationIdSerialiser}
     */
    public StateProviderRequestSerialiser(
            SessionIdSerialiser sessionIdSerialiser,
            ConversationIdSerialiser conversationIDSerialiser) {
        super(StateProviderRequest.class);
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.conversationIDSerialiser = conversationIDSerialiser;
    }

    @Override
    public StateProviderRequest readUnchecked(
            InputStream input) throws IOException {
        // Fields are read in the order write emits them. Reordering either method alone would
        // misalign every later field in the stream.
        final InternalSessionId sessionID = sessionIdSerialiser.read(input);
        final String topicPath = EncodedDataCodec.readString(input);
        final ConversationId cid = conversationIDSerialiser.read(input);
        return new StateProviderRequest(sessionID, topicPath, cid);
    }

    @Override
    public void write(OutputStream out, StateProviderRequest res)
            throws IOException {
        // getContext supplies the conversation ID, which readUnchecked passes back as the third
        // constructor argument.
        sessionIdSerialiser.write(out, res.getSessionID());
        EncodedDataCodec.writeString(out, res.getTopicPath());
        conversationIDSerialiser.write(out, res.getContext());

    }
}
