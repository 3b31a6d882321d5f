/*
 * Reads and writes a filter response in this order: a conversation ID, a session ID, a one-byte
 * tag, and then either a messaging response or an error reason. The tag is the only thing that
 * tells the reader which of the two follows. For that reason, write and readUnchecked must keep
 * the same field order and the same tag values. Each part is encoded by one of the serialisers
 * passed to the constructor, and this class only decides the order and the tag.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.types.ErrorReasonSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link FilterResponse}: the conversation ID, the session
 * ID, then a byte that is 0 for a response, followed by the response, or 1
 * for a failure, followed by the error reason.
 */
@Immutable
@CommandSerialiser(
    spec = "filter-response",
    valueType = FilterResponse.class)
public final class FilterResponseSerialiser extends AbstractSerialiser<FilterResponse> {

    /**
     * The four part serialisers. Both directions use them in the same sequence: conversation ID,
     * session ID, then the response or the error reason.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;
    private final SessionIdSerialiser sessionIdSerialiser;
    private final MessagingResponseSerialiser responseSerialiser;
    private final ErrorReasonSerialiser errorReasonSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the CID serialiser
     * @param sessionIdSerialiser the session ID serialiser
     * @param responseSerialiser the messaging response serialiser
     * @param errorReasonSerialiser the error reason serialiser
     */
    public FilterResponseSerialiser(
            ConversationIdSerialiser conversationIdSerialiser,
            SessionIdSerialiser sessionIdSerialiser,
            MessagingResponseSerialiser responseSerialiser,
            ErrorReasonSerialiser errorReasonSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.responseSerialiser = responseSerialiser;
        this.errorReasonSerialiser = errorReasonSerialiser;
    }

    @Override
    protected FilterResponse readUnchecked(InputStream in) throws IOException {
        final ConversationId cid = conversationIdSerialiser.read(in);
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        // By this point the conversation and session IDs have been consumed, so the next byte is
        // the tag. A tag of 0 builds the response form and a tag of 1 builds the error form.
        switch (EncodedDataCodec.readByte(in)) {
            case 0:
                return new FilterResponse(cid, sessionId, responseSerialiser.read(in));
            case 1:
                return new FilterResponse(cid, sessionId, errorReasonSerialiser.read(in));
            // Any other tag value ends the read with an IOException, because the bytes after it
            // cannot be interpreted.
            default:
                throw new IOException("Unknown byte code");
        }
    }

    @Override
    public void write(OutputStream out, FilterResponse response) throws IOException {
        conversationIdSerialiser.write(out, response.getContext());
        sessionIdSerialiser.write(out, response.getSessionId());
        // A null error reason is the only test that picks the success branch. A reason of null
        // writes byte 0 and then the messaging response. A non-null reason writes byte 1 and only
        // the reason, and any response on the object is left out.
        if (response.getErrorReason() == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            responseSerialiser.write(out, response.getResponse());
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            errorReasonSerialiser.write(out, response.getErrorReason());
        }
    }
}
