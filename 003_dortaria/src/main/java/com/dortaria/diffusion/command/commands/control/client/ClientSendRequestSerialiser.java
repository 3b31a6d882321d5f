/*
 * Converts a ClientSendRequest to and from a byte stream as five items in a fixed order: topic
 * path string, content, session ID, send options, then conversation ID. Each item except the path
 * is handled by one of four injected serialisers, which are kept in final fields. readUnchecked
 * reads the items back in exactly the order write emits them, so any change to one method must be
 * made in the other. The ClientSendRequest constructor takes the session before the path, so the
 * argument order there differs from the wire order.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.types.SendOptionsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link ClientSendRequest}
 */
public class ClientSendRequestSerialiser extends AbstractSerialiser<ClientSendRequest> {

    private final ConversationIdSerialiser conversationIDSerialiser;
    private final SendOptionsSerialiser optionsSerialiser;
    private final SessionIdSerialiser sessionSerialiser;
    private final ContentSerialiser contentSerialiser;

    /**
     * Constructor.
     *
     * @param contentSerialiser
     *            the content serialiser
     * @param sessionSerialiser
     *            the session ID serialiser
     * @param optionsSerialiser
     *            the send options serialiser
     * @param conversationIDSerialiser
     *            the conversation ID serialiser
     */
    public ClientSendRequestSerialiser(
            ContentSerialiser contentSerialiser,
            SessionIdSerialiser sessionSerialiser,
            SendOptionsSerialiser optionsSerialiser,
            ConversationIdSerialiser conversationIDSerialiser) {
        super(ClientSendRequest.class);
        this.contentSerialiser = contentSerialiser;
        this.sessionSerialiser = sessionSerialiser;
        this.optionsSerialiser = optionsSerialiser;
        this.conversationIDSerialiser = conversationIDSerialiser;
    }

    @Override
    public ClientSendRequest readUnchecked(InputStream input) throws IOException {
        // The path is first on the wire, so reading it first leaves the stream positioned at the
        // start of the content for the content serialiser.
        final String path = EncodedDataCodec.readString(input);
        final Content content = this.contentSerialiser.read(input);
        final SessionId session = this.sessionSerialiser.read(input);
        final SendOptions options = this.optionsSerialiser.read(input);
        final ConversationId cid = this.conversationIDSerialiser.read(input);
        // The values are reordered here from wire order (path, content, session, options, id) into
        // the constructor's order (session, path, content, options, id).
        return new ClientSendRequest(session, path, content, options, cid);
    }

    @Override
    public void write(OutputStream out, ClientSendRequest req) throws IOException {
        EncodedDataCodec.writeString(out, req.getTopicPath());
        this.contentSerialiser.write(out, req.getContent());
        // The cast makes an InternalSessionId session a precondition of write. Any other SessionId
        // implementation throws ClassCastException at this point, after the path and content have
        // already gone to out.
        this.sessionSerialiser.write(out, (InternalSessionId) req.getSession());
        this.optionsSerialiser.write(out, req.getSendOptions());
        // The conversation ID comes from getContext and is written last, matching the final read
        // in readUnchecked.
        this.conversationIDSerialiser.write(out, req.getContext());
    }
}
