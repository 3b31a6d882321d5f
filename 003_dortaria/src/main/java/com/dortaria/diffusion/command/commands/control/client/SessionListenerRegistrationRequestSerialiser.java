/*
 * Encodes a session listener registration request as an optional set of detail types followed by
 * the conversation id. The option is written through an IOVisitor, so the present and absent cases
 * each emit their own marker byte. Decoding reads that marker before deciding whether a detail
 * type set follows.
 */
package com.dortaria.diffusion.command.commands.control.client;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;

import com.dortaria.diffusion.client.details.SessionDetails.DetailType;
import com.dortaria.diffusion.client.details.impl.DetailTypeSetSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.Option;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * Serialiser for {@link SessionListenerRegistrationRequest}.
 */
public class SessionListenerRegistrationRequestSerialiser extends
    AbstractSerialiser<SessionListenerRegistrationRequest> {

    private final ConversationIdSerialiser conversationIdSerialiser;
    /**
     * Created per instance rather than passed in, unlike the conversation id serialiser.
     */
    private final Serialiser<Set<DetailType>> detailTypeSetSerialiser =
        new DetailTypeSetSerialiser();

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser
     *            - {@link ConversationId} serialiser.
     */
    public SessionListenerRegistrationRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        super(SessionListenerRegistrationRequest.class);
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final OutputStream out, SessionListenerRegistrationRequest value) throws IOException {
        value.getSessionDetails().accept(
            new Option.IOVisitor<Set<DetailType>>() {
                @Override
                public void some(Set<DetailType> value) throws IOException {
                    // A marker of 1 precedes the set so the reader knows to decode it.
                    writeByte(out, (byte) 1);
                    detailTypeSetSerialiser.write(out, value);
                }

                @Override
                public void none() throws IOException {
                    // Absent details are a single 0 byte with no set following.
                    writeByte(out, (byte) 0);
                }
            }
            );

        // Written after the option in both cases, so the reader finds it right after the marker or
        // after the set.
        conversationIdSerialiser.write(out, value.getConversationID());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SessionListenerRegistrationRequest readUnchecked(final InputStream in) throws IOException {
        final byte optionByte = readByte(in);
        final Option<Set<DetailType>> details;
        // Only 0 means absent; any other marker byte, not just 1, is taken as present, and a
        // detail type set is read next.
        if (optionByte == 0) {
            details = SessionListenerRegistrationRequest.NONE_SESSION_DETAILS;
        } else {

            final Set<DetailType> detailTypes = detailTypeSetSerialiser.read(in);

            details = new Option.Some<Set<DetailType>>(detailTypes);
        }

        final ConversationId cid = conversationIdSerialiser.read(in);

        return new SessionListenerRegistrationRequest(details, cid);
    }

}
