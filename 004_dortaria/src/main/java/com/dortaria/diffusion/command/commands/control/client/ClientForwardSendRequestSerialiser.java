/*
 * Encodes and decodes a ClientForwardSendRequest as six fields in a row: topic path string,
 * content, originating session ID, send options, a string-to-string map of session properties, and
 * a conversation ID. Each non-string field goes to its own injected serialiser, and the map uses
 * the inherited string-map helpers. write and readUnchecked walk the fields in that same order,
 * which must stay in step.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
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
import java.util.Map;

/**
 * Serialiser for {@link ClientForwardSendRequest}.
 *
 */
@CommandSerialiser(
    spec = "client-forward-send-request",
    valueType = ClientForwardSendRequest.class
)
public class ClientForwardSendRequestSerialiser
    extends AbstractSerialiser<ClientForwardSendRequest> {

    /**
     * Handles the trailing field, the request's context, which is read back into the constructor's
     * cid argument.
     */
    private final ConversationIdSerialiser conversationIDSerialiser;
    private final SendOptionsSerialiser optionsSerialiser;
    private final SessionIdSerialiser sessionSerialiser;
    private final ContentSerialiser contentSerialiser;

    /**
     * Constructor.
     *
     * @param contentSerialiser serialiser for message contents
     * @param sessionSerialiser serialiser for session IDs
     * @param optionsSerialiser serialiser for send options
     * @param cidSerialiser serialiser for conversation IDs
     */
    public ClientForwardSendRequestSerialiser(
        final ContentSerialiser contentSerialiser,
        final SessionIdSerialiser sessionSerialiser,
        final SendOptionsSerialiser optionsSerialiser,
        final ConversationIdSerialiser cidSerialiser) {

        super(ClientForwardSendRequest.class);
        this.contentSerialiser = contentSerialiser;
        this.sessionSerialiser = sessionSerialiser;
        this.optionsSerialiser = optionsSerialiser;
        this.conversationIDSerialiser = cidSerialiser;
    }

    @Override
    public ClientForwardSendRequest readUnchecked(InputStream input)
        throws IOException {

        // Reads follow the wire order, which differs from the constructor's parameter order
        // (session first), so each value is held in a local and passed by position below.
        final String path = EncodedDataCodec.readString(input);
        final Content content = contentSerialiser.read(input);
        final InternalSessionId session = sessionSerialiser.read(input);
        final SendOptions options = optionsSerialiser.read(input);
        final Map<String, String> properties = readStringMap(input);
        final ConversationId cid =
            conversationIDSerialiser.read(input);

        // The six-argument constructor keeps the decoded conversation ID; the five-argument form
        // would pass null.
        return new ClientForwardSendRequest(
            session,
            path,
            content,
            options,
            properties,
            cid);
    }

    @Override
    public void write(OutputStream out, ClientForwardSendRequest req)
        throws IOException {

        EncodedDataCodec.writeString(out, req.getTopicPath());
        contentSerialiser.write(out, req.getContent());
        sessionSerialiser.write(out, req.getSession());
        optionsSerialiser.write(out, req.getSendOptions());
        writeStringMap(out, req.getSessionProperties());
        // The conversation ID comes from getContext, the value the constructor passed to its
        // superclass; writing it last matches the final read above.
        conversationIDSerialiser.write(out, req.getContext());
    }
}
