/*
 * Converts a forwarded client send request to and from bytes. Writing is split in two. writeHead
 * emits the conversation ID, session ID, path, session-property map and data-type name, in that
 * order. getTail supplies the request payload for the caller to append after the head.
 * readUnchecked consumes the same fields in the same order and then the payload as a byte array. A
 * change to either side's order must be mirrored on the other side.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MessagingClientForwardSendRequest}.
 */
@Immutable
@CommandSerialiser(
    spec = "messaging-client-forward-send-request",
    valueType = MessagingClientForwardSendRequest.class)
public final class MessagingClientForwardSendRequestSerialiser
        extends AbstractSerialiser<MessagingClientForwardSendRequest>
        implements TrailingBytesWriteSerialiser<MessagingClientForwardSendRequest> {

    /**
     * Encodes the conversation ID, which is the first field of the record.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;
    private final SessionIdSerialiser sessionIdSerialiser;
    /**
     * Maps data-type names to types when reading. Writing only needs the type's own name.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser
     *            the CID serialiser
     * @param sessionIdSerialiser
     *            the session ID serialiser
     * @param dataTypes
     *            the data types
     */
    public MessagingClientForwardSendRequestSerialiser(
            ConversationIdSerialiser conversationIdSerialiser,
            SessionIdSerialiser sessionIdSerialiser,
            DataTypes dataTypes) {

        this.conversationIdSerialiser = conversationIdSerialiser;
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.dataTypes = dataTypes;
    }

    @Override
    protected MessagingClientForwardSendRequest readUnchecked(InputStream in) throws IOException {
        // The read order must mirror writeHead exactly, because the fields carry no tags.
        final ConversationId cid = conversationIdSerialiser.read(in);
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        final String path = EncodedDataCodec.readString(in);
        final Map<String, String> sessionProperties = EncodedDataCodec.readStringMap(in);
        // The type travels as its name and is resolved here through dataTypes.getByName.
        final DataType<?> dataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        // Reads the trailing payload with readByteArray. Whatever appends the tail from getTail
        // must produce the encoding this call expects.
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));

        // The constructor takes the conversation ID last, even though it is the first field on the
        // wire.
        return new MessagingClientForwardSendRequest(sessionId, path, dataType, request, sessionProperties, cid);
    }

    @Override
    public void writeHead(OutputStream out, MessagingClientForwardSendRequest request) throws IOException {
        conversationIdSerialiser.write(out, request.getContext());
        sessionIdSerialiser.write(out, request.getSessionId());
        EncodedDataCodec.writeString(out, request.getPath());
        EncodedDataCodec.writeStringMap(out, request.getSessionProperties());
        // Only the type name is written. The reader recovers the type object from it through
        // DataTypes.
        EncodedDataCodec.writeString(out, request.getDataType().getTypeName());
    }

    @Override
    public IBytes getTail(MessagingClientForwardSendRequest request) {
        // The payload is not written by writeHead. It is returned here for the caller to append
        // after the head.
        return request.getRequest();
    }
}
