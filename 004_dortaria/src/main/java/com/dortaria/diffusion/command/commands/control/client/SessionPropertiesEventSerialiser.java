/*
 * Encodes a session properties event as an optional conversation id, then the session id, then an
 * event-kind byte and the fields for that kind, and decodes the same layout back through the
 * SessionPropertiesEvent factory methods. write and readUnchecked must keep the same field order,
 * because the stream has no markers beyond what each codec reads. Whether the conversation id is
 * present depends only on whether this instance has a conversation id serialiser, so both ends
 * must be built the same way. The two enum converters are created per instance and supply the byte
 * codes for update types and close reasons.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesStream.EventType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for SessionPropertiesEvent
 */
@Immutable
@CommandSerialiser(
    spec = "session-properties-event",
    valueType = SessionPropertiesEvent.class)
public final class SessionPropertiesEventSerialiser
        extends AbstractSerialiser<SessionPropertiesEvent> {

    /**
     * Writes and reads the session id that follows the optional context in every event.
     */
    private final Serialiser<InternalSessionId> theSessionIdSerialiser;

    /**
     * Serialiser for the event context; may be null, in which case no
     * context is written or read.
     */
    private final Serialiser<ConversationId> theConversationIdSerialiser;

    /**
     * Converter for the close reason enum
     */
    private final CloseReasonConverter theCloseReasonConverter =
            new CloseReasonConverter();

    /**
     * Converter for the update type enum.
     */
    private final UpdateTypeConverter theUpdateTypeConverter =
            new UpdateTypeConverter();

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     *            Serialiser for session ids
     * @param conversationIdSerialiser
     *            Serialiser for conversation ids
     */
    public SessionPropertiesEventSerialiser(
            SessionIdSerialiser sessionIdSerialiser,
            ConversationIdSerialiser conversationIdSerialiser) {

        super(SessionPropertiesEvent.class);
        theSessionIdSerialiser = sessionIdSerialiser;
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    /**
     * Constructor without a conversation id serialiser; the event context
     * is neither written nor read.
     *
     * @param sessionIdSerialiser Serialiser for session ids
     */
    SessionPropertiesEventSerialiser(
            SessionIdSerialiser sessionIdSerialiser) {

        // Passing null turns off the context field for both write and read, so a stream written by
        // this instance can only be read by an instance built the same way.
        this(sessionIdSerialiser, null);
    }

    @Override
    public void write(
            OutputStream out,
            SessionPropertiesEvent event)
            throws IOException {

        // The context goes first when present; a reader built without a conversation id serialiser
        // would take these bytes as the session id.
        if (theConversationIdSerialiser != null) {
            theConversationIdSerialiser.write(out, event.getContext());
        }
        theSessionIdSerialiser.write(out, event.getSessionId());

        // The kind byte is 0 for OPEN, 1 for UPDATE and 2 for CLOSE, and readUnchecked switches on
        // the same values. For example, an UPDATE with update type RECONNECTED writes byte 1, then
        // byte 1 from the update type converter, then the old map and the new map.
        switch (event.getType()) {
        case OPEN:
            // An open event carries only the new properties.
            EncodedDataCodec.writeByte(out, (byte) 0);
            writeStringMap(out, event.getNewProperties());
            break;

        case UPDATE:
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeByte(out,
                    theUpdateTypeConverter.toByte(event.getUpdateType()));
            // Old properties come before new ones. The reader takes the first map as old, so
            // swapping these lines swaps the maps on the other side. A property that the update
            // added has no old value and is left out.
            final Map<String, String> oldProperties = new HashMap<>(event.getOldProperties());
            oldProperties.values().removeIf(Objects::isNull);
            writeStringMap(out, oldProperties);
            writeStringMap(out, event.getNewProperties());
            break;

        case CLOSE:
            EncodedDataCodec.writeByte(out, (byte) 2);
            EncodedDataCodec.writeByte(out,
                    theCloseReasonConverter.toByte(event.getCloseReason()));
            // A close event carries the reason byte followed by the old properties map.
            writeStringMap(out, event.getOldProperties());
            break;
        // Any other type fails the write with an IOException, by which point the context and the
        // session id have already been written to the stream.
        default:
            throw new IOException("Invalid event type");
        }
    }

    @Override
    protected SessionPropertiesEvent readUnchecked(
            InputStream in)
            throws IOException {

        // This mirrors write: the context is read only when this instance would write one, and
        // otherwise the event gets a null context.
        final ConversationId conversationId = theConversationIdSerialiser != null
                ? theConversationIdSerialiser.read(in)
                : null;

        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        final byte option = EncodedDataCodec.readByte(in);

        switch (option) {
        case 0:
            return SessionPropertiesEvent.createOpenEvent(
                    conversationId,
                    sessionId,
                    readStringMap(in));
        case 1:
            // Java evaluates arguments left to right. The update type byte is read first, then the
            // first map, which becomes the old properties, then the second map as the new ones,
            // matching the write order.
            return SessionPropertiesEvent.createUpdateEvent(
                    conversationId,
                    sessionId,
                    theUpdateTypeConverter.fromByte(
                            EncodedDataCodec.readByte(in)),
                    readStringMap(in),
                    readStringMap(in));
        case 2:
            return SessionPropertiesEvent.createCloseEvent(
                    conversationId,
                    sessionId,
                    theCloseReasonConverter.fromByte(
                            EncodedDataCodec.readByte(in)),
                    readStringMap(in));
        // Any kind byte other than 0, 1 or 2, such as 3, is rejected.
        default:
            throw new IOException("Invalid option");
        }
    }

    /**
     * Update type converter.
     */
    private static final class UpdateTypeConverter
    extends EnumConverter<EventType> {

        UpdateTypeConverter() {

            // Assigns codes 0 to 3 to UPDATED, RECONNECTED, FAILED_OVER and DISCONNECTED. These
            // are wire values shared with the reader, so changing them changes the meaning of
            // bytes already written.
            super(EventType.class,
                    new EnumConverter.ByteValues<EventType>() {
                @Override
                public byte value(EventType e) {

                    switch (e) {
                    case UPDATED:
                        return 0;

                    case RECONNECTED:
                        return 1;

                    case FAILED_OVER:
                        return 2;

                    case DISCONNECTED:
                        return 3;

                    // Any other event type has no code and fails with IllegalArgumentException.
                    default:
                        throw new IllegalArgumentException();
                    }
                }
            });
        }
    }
}
