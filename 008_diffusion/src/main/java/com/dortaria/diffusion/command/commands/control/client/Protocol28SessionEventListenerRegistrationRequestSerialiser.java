/*
 * Reads and writes session-event listener registrations in a fixed layout. The layout is a boolean
 * cluster flag, then three optional fields, then the conversation ID. Each optional field starts
 * with an option byte: 0 means absent and nothing follows, 1 means the value follows. An absent
 * filter or property set comes back as null, and an absent start time comes back as 0L. Any other
 * option byte makes reading fail with an IOException that names the field.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Serialiser for {@link SessionEventListenerRegistrationRequest}.
 * <P>
 * Only for use with protocol version 28.
 */
@CommandSerialiser(
    spec = "protocol28-session-event-listener-registration-request", // NON-NLS
    valueType = SessionEventListenerRegistrationRequest.class)
public final class Protocol28SessionEventListenerRegistrationRequestSerialiser
        extends AbstractSerialiser<SessionEventListenerRegistrationRequest> {

    /**
     * Encodes the leading cluster-aware flag.
     */
    private final BooleanSerialiser theBooleanSerialiser;
    /**
     * Encodes the conversation ID, which is the last field.
     */
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param booleanSerialiser           The expected boolean serialiser.
     * @param conversationIdSerialiser    The expected conversation Id
     *                                    serialiser.
     */
    public Protocol28SessionEventListenerRegistrationRequestSerialiser(
            final BooleanSerialiser booleanSerialiser,
            final ConversationIdSerialiser conversationIdSerialiser) {
        theBooleanSerialiser = booleanSerialiser;
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(
            final OutputStream out,
            final SessionEventListenerRegistrationRequest request)
                    throws IOException {
        // Field order here must match readUnchecked, since the fields carry no tags.
        theBooleanSerialiser.write(out, request.isClusterAware());
        final String sessionFilter = request.getSessionFilter();
        // A null filter is sent as the single byte 0 with no string after it.
        if (sessionFilter == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, sessionFilter);
        }
        final Set<String> requestedProperties = request.getRequestedProperties();
        // A null property set is sent as byte 0. An empty non-null set is sent as byte 1 followed
        // by an empty string collection, so the two cases stay distinct.
        if (requestedProperties == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeStrings(out, requestedProperties);
        }
        final long sessionStartTime = request.getSessionStartTime();
        // Zero doubles as "no start time". A real value of 0 cannot be told apart from absence.
        // For example, 0 writes just byte 0, while 42 writes byte 1 followed by the eight-byte
        // value.
        if (sessionStartTime == 0L) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeInt64(out, sessionStartTime);
        }
        // Written after all the optional fields, so readUnchecked reads it last.
        theConversationIdSerialiser.write(out, request.getConversationID());
    }

    @Override
    protected SessionEventListenerRegistrationRequest readUnchecked(
            final InputStream in)
                    throws IOException {
        final boolean clusterAware = theBooleanSerialiser.read(in);
        // The same variable b is reused for each of the three option bytes, read in turn.
        byte b = EncodedDataCodec.readByte(in);
        String sessionFilter;
        if (b == 0) {
            sessionFilter = null;
        }
        else if (b == 1) {
            sessionFilter = EncodedDataCodec.readString(in);
        }
        else {
            // Rejects option bytes other than 0 or 1 rather than guessing how much data follows.
            throw new IOException("Invalid session filter option byte " + b);
        }
        b = EncodedDataCodec.readByte(in);
        Set<String> requestedProperties;
        if (b == 0) {
            requestedProperties = null;
        }
        else if (b == 1) {
            // Copied into a HashSet so the request holds a set, whatever collection readStrings
            // returns.
            requestedProperties = new HashSet<>(
                EncodedDataCodec.readStrings(in));
        }
        else {
            throw new IOException("Invalid session properties option byte " + b);
        }
        b = EncodedDataCodec.readByte(in);
        long sessionStartTime;
        if (b == 0) {
            // An absent start time is restored as 0L, matching the sentinel write() uses.
            sessionStartTime = 0L;
        }
        else if (b == 1) {
            sessionStartTime = EncodedDataCodec.readInt64(in);
        }
        else {
            throw new IOException("Invalid session start time option byte " + b);
        }
        // Java evaluates arguments left to right, so the conversation ID is read after the start
        // time, matching the write order.
        return new SessionEventListenerRegistrationRequest(
            clusterAware, sessionFilter, requestedProperties, sessionStartTime,
            theConversationIdSerialiser.read(in));
    }
}
