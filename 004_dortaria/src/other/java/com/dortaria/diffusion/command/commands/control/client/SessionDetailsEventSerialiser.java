/*
 * Encodes a session details event as one leading byte, followed by the session id, the session
 * details and the conversation id. The leading byte carries the event type and, for close events,
 * the close reason. Open and update events use the reserved codes in the constants below, and any
 * other byte is taken as a close event and decoded by CloseReasonConverter. Read and write must
 * keep the four parts in the same order, since nothing in the stream separates them.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionDetailsEvent}
 *
 */
@Immutable
@CommandSerialiser(
    spec = "session-details-event",
    valueType = SessionDetailsEvent.class)
public final class SessionDetailsEventSerialiser extends AbstractSerialiser<SessionDetailsEvent> {
    /**
     * These two codes share the leading byte with close reason codes. CloseReasonConverter must
     * therefore never produce 0x7e or 0x7f, or a close event would be read back as an open or
     * update.
     */
    private static final int UPDATE_CODE = 0x7f;
    private static final int OPEN_CODE = 0x7e;

    private final Serialiser<InternalSessionId> idSerialiser;
    private final SessionDetailsSerialiser detailsSerialiser;
    private final ConversationIdSerialiser conversationIdSerialiser;
    private final CloseReasonConverter closeReasonConverter = new CloseReasonConverter();

    /**
     * Constructor.
     *
     * @param idSerialiser
     * @param detailsSerialiser
     * @param conversationIdSerialiser
     */
    public SessionDetailsEventSerialiser(
        SessionIdSerialiser idSerialiser,
        SessionDetailsSerialiser detailsSerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {

        super(SessionDetailsEvent.class);
        this.idSerialiser = idSerialiser;
        this.detailsSerialiser = detailsSerialiser;
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionDetailsEvent value) throws IOException {
        final byte encodeTypeAndCloseReason;

        switch (value.getType()) {
        case OPEN:
            encodeTypeAndCloseReason = OPEN_CODE;
            break;

        case UPDATE:
            encodeTypeAndCloseReason = UPDATE_CODE;
            break;

        // Only CLOSE reaches this branch, so its close reason itself becomes the leading byte and
        // no separate type byte is written.
        default:
            encodeTypeAndCloseReason = closeReasonConverter.toByte(value.getCloseReason());
            break;
        }

        EncodedDataCodec.writeByte(out, encodeTypeAndCloseReason);
        idSerialiser.write(out, value.getSessionId());
        detailsSerialiser.write(out, value.getSessionDetails());
        conversationIdSerialiser.write(out, value.getContext());
    }

    @Override
    protected SessionDetailsEvent readUnchecked(InputStream in) throws IOException {
        final byte encodedTypeAndCloseReason = EncodedDataCodec.readByte(in);
        final SessionDetailsEvent.Type type;
        final ClientControl.CloseReason closeReason;

        switch (encodedTypeAndCloseReason) {
        case OPEN_CODE:
            type = SessionDetailsEvent.Type.OPEN;
            closeReason = null;
            break;

        case UPDATE_CODE:
            type = SessionDetailsEvent.Type.UPDATE;
            closeReason = null;
            break;

        // Any byte other than 0x7e or 0x7f is decoded as a close event, and the converter decides
        // which reason it maps to.
        default:
            type = SessionDetailsEvent.Type.CLOSE;
            closeReason = closeReasonConverter.fromByte(encodedTypeAndCloseReason);
            break;
        }

        final InternalSessionId sessionId = idSerialiser.read(in);
        final SessionDetails details = detailsSerialiser.read(in);
        final ConversationId cid = conversationIdSerialiser.read(in);

        // Uses the package-private constructor so the decoded conversation id is restored, which
        // the public factory methods would leave null.
        return new SessionDetailsEvent(type, sessionId, details, closeReason, cid);
    }
}
