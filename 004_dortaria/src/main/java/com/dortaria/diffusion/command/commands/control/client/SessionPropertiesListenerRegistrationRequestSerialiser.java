/*
 * Encodes a listener registration request as an option byte, then the requested property names for
 * a registration, then the conversation id, and rebuilds the request on read through its two
 * factory methods. A null property set is what marks a deregistration, so the option byte is how
 * that null crosses the wire.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Serialiser for {@link SessionPropertiesListenerRegistrationRequest}.
 */
@CommandSerialiser(
    spec = "session-properties-listener-registration-request",
    valueType = SessionPropertiesListenerRegistrationRequest.class)
public final class SessionPropertiesListenerRegistrationRequestSerialiser
        extends AbstractSerialiser<SessionPropertiesListenerRegistrationRequest> {

    /**
     * Serialiser for ConversationId.
     */
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser Serialiser for conversation id
     */
    public SessionPropertiesListenerRegistrationRequestSerialiser(
            ConversationIdSerialiser conversationIdSerialiser) {

        super(SessionPropertiesListenerRegistrationRequest.class);
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(
            OutputStream out,
            SessionPropertiesListenerRegistrationRequest request)
            throws IOException {

        final Set<String> requestedProperties =
                request.getRequestedProperties();
        // Option 1 means deregister and carries no property list; option 0 is followed by the
        // names.
        if (requestedProperties == null) {
            EncodedDataCodec.writeByte(out, (byte) 1);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 0);
            writeStrings(out, requestedProperties);
        }

        // The conversation id always comes last, after any property names.
        theConversationIdSerialiser.write(out, request.getConversationID());
    }

    @Override
    protected SessionPropertiesListenerRegistrationRequest readUnchecked(
            InputStream in) throws IOException {

        final byte option = EncodedDataCodec.readByte(in);

        if (option == 0) {
            // Arguments are evaluated left to right, so the names are read before the conversation
            // id, matching write. The names are copied into a HashSet before the factory wraps
            // them as unmodifiable, and duplicate names in the stream collapse to one entry.
            return SessionPropertiesListenerRegistrationRequest
                    .createRegistrationRequest(
                            new HashSet<>(readStrings(in)),
                            theConversationIdSerialiser.read(in));
        }
        else if (option == 1) {
            return SessionPropertiesListenerRegistrationRequest
                    .createDeregistrationRequest(
                            theConversationIdSerialiser.read(in));
        }

        // Any option other than 0 or 1, such as 2, is reported with the byte value in the message.
        throw new IOException("Invalid option byte " + option);
    }
}
