/*
 * Encodes and decodes a session details event as one leading byte, then the session id, the
 * session details and the conversation id, written and read in that same order. The leading byte
 * carries either the event type or, for a close event, the close reason's own code, so no separate
 * type field is sent. The id, details and conversation id are each handed to the serialisers
 * passed to the constructor. A close reason code is mapped back to its enum by a converter built
 * once per instance.
 */
package com.dortaria.diffusion.command.commands.control.client;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A {@link Serialiser} for {@link SessionDetailsEvent} objects.
 */
@Immutable
public final class SessionDetailsEventSerialiser extends AbstractSerialiser<SessionDetailsEvent> {

    /**
     * Marker byte values for update and open events; decoding treats any other leading byte as a
     * close reason code.
     */
    private static final int UPDATE_CODE = 0x7f;
    private static final int OPEN_CODE = 0x7e;

    /**
     * Declared against InternalSessionId, so write must cast the event's session id to that type
     * before handing it over.
     */
    private final Serialiser<InternalSessionId> idSerialiser;
    private final SessionDetailsSerialiser detailsSerialiser;
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * {@link ByteEnumConverter} to aid encoding and decoding of the close
     * reason.
     */
    private final ByteEnumConverter<ClientControl.CloseReason> closeReasonConverter;

    /**
     * Constructor.
     */
    public SessionDetailsEventSerialiser(
        SessionIdSerialiser idSerialiser,
        SessionDetailsSerialiser detailsSerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {
        super(SessionDetailsEvent.class);
        this.idSerialiser = idSerialiser;
        this.detailsSerialiser = detailsSerialiser;
        this.conversationIdSerialiser = conversationIdSerialiser;

        // Built once here and reused by every decode of a close event.
        this.closeReasonConverter =
            ByteEnumConverter.forClass(ClientControl.CloseReason.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(OutputStream out, SessionDetailsEvent value) throws IOException {
        byte encodeTypeAndCloseReason;
        switch (value.getType()) {
            case OPEN:
                encodeTypeAndCloseReason = OPEN_CODE;
                break;
            case UPDATE:
                encodeTypeAndCloseReason = UPDATE_CODE;
                break;
            default:
                // Any type other than open or update is encoded by its close reason code, so a
                // close event must carry a non-null reason at this point.
                encodeTypeAndCloseReason = value.getCloseReason().getCode();
                break;
        }
        writeByte(out, encodeTypeAndCloseReason);

        idSerialiser.write(out, (InternalSessionId) value.getSessionId());
        detailsSerialiser.write(out, value.getSessionDetails());
        conversationIdSerialiser.write(out, value.getContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SessionDetailsEvent readUnchecked(InputStream in) throws IOException {

        SessionDetailsEvent.Type type;
        ClientControl.CloseReason closeReason;

        // For example, 0x7e decodes as open and 0x7f as update, both with a null close reason; any
        // other value is passed to the converter as a close reason code.
        final byte encodedTypeAndCloseReason = readByte(in);
        switch (encodedTypeAndCloseReason) {
            case OPEN_CODE:
                type = SessionDetailsEvent.Type.OPEN;
                closeReason = null;
                break;
            case UPDATE_CODE:
                type = SessionDetailsEvent.Type.UPDATE;
                closeReason = null;
                break;
            default:
                type = SessionDetailsEvent.Type.CLOSE;
                closeReason = closeReasonConverter.fromCode(encodedTypeAndCloseReason);
                break;
        }

        // These reads must follow the same order as write: session id, details, then conversation
        // id.
        final SessionId sessionId = idSerialiser.read(in);
        final SessionDetails details = detailsSerialiser.read(in);
        final ConversationId cid = conversationIdSerialiser.read(in);

        return new SessionDetailsEvent(type, sessionId, details, closeReason, cid);
    }
}
