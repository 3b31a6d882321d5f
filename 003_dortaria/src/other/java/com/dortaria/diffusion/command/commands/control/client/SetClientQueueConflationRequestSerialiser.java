/*
 * Adds the conflation flag of a session id request as one byte, leaving the session id to the base
 * class; completeRead receives the already decoded session id as a parameter.
 */
package com.dortaria.diffusion.command.commands.control.client;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SetClientQueueConflationRequest}.
 */
@Immutable
public final class SetClientQueueConflationRequestSerialiser
        extends AbstractSessionIdRequestSerialiser<SetClientQueueConflationRequest> {

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     *            the serialiser for the SessionId.
     */
    public SetClientQueueConflationRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(SetClientQueueConflationRequest.class, sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out, SetClientQueueConflationRequest value) throws IOException {
        // True is written as 1 and false as 0.
        writeByte(out, (byte) (value.getConflate() ? 1 : 0));
    }

    @Override
    protected SetClientQueueConflationRequest completeRead(InputStream in, SessionId sessionId)
            throws IOException {
        // Only a byte of exactly 1 reads as true; 0 and every other value read as false.
        final boolean conflates = readByte(in) == 1;
        return new SetClientQueueConflationRequest(sessionId, conflates);
    }
}
