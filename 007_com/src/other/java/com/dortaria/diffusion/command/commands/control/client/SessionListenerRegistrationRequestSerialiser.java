/*
 * Encodes a session listener registration request as an optional set of detail types, followed by
 * the conversation id. The option is written as 0 when absent, or as 1 followed by the encoded
 * set; readUnchecked reads the two parts back in the same order. The conversation id uses the
 * injected serialiser and the set uses one created with this object.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.details.impl.DetailTypeSetSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Option;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * Serialises a {@link SessionListenerRegistrationRequest}.
 *
 *
 */
@CommandSerialiser(
    spec = "session-listener-registration-request",
    valueType = SessionListenerRegistrationRequest.class
)
public class SessionListenerRegistrationRequestSerialiser
        extends AbstractSerialiser<SessionListenerRegistrationRequest> {

    private final ConversationIdSerialiser conversationIdSerialiser;
    /**
     * Created by each serialiser itself rather than passed to the constructor.
     */
    private final Serialiser<Set<SessionDetails.DetailType>> detailTypeSetSerialiser =
            new DetailTypeSetSerialiser();

    /**
     * Constructor.
     */
    public SessionListenerRegistrationRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(
            final OutputStream out,
            SessionListenerRegistrationRequest request)
    throws IOException {
        // The visitor writes the presence byte, and the encoded set only in the present case.
        request.getSessionDetails().accept(new Option.IOVisitor<Set<SessionDetails.DetailType>>() {

            @Override
            public void some(Set<SessionDetails.DetailType> details) throws IOException {
                EncodedDataCodec.writeByte(out, (byte) 1);
                detailTypeSetSerialiser.write(out, details);
            }

            @Override
            public void none() throws IOException {
                EncodedDataCodec.writeByte(out, (byte) 0);
            }
        });

        // Written after the option, so the reader must consume the option before the conversation
        // id.
        conversationIdSerialiser.write(out, request.getConversationID());
    }

    @Override
    protected SessionListenerRegistrationRequest readUnchecked(InputStream in)
            throws IOException {
        final Option<Set<SessionDetails.DetailType>> details;
        byte optionByte = EncodedDataCodec.readByte(in);
        // Only 0 means absent here; any other byte value is read as present, unlike
        // SessionDetailsSerialiser, which rejects bytes other than 0 and 1.
        if (optionByte == 0) {
            // The absent case reuses the shared NONE_SESSION_DETAILS constant instead of building
            // a new Option.
            details = SessionListenerRegistrationRequest.NONE_SESSION_DETAILS;
        } else {
            final Set<SessionDetails.DetailType> detailTypes = detailTypeSetSerialiser.read(in);
            details = new Option.Some<>(detailTypes);
        }
        final ConversationId cid = conversationIdSerialiser.read(in);
        return new SessionListenerRegistrationRequest(details, cid);
    }
}
