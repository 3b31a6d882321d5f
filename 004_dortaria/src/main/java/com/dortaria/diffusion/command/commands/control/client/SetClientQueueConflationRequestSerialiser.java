/*
 * Adds one flag byte to the session id request encoding to carry whether a client's message queue
 * should conflate.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for Set Message Queue Conflation request.
 */
@Immutable
@CommandSerialiser(
        spec = "set-client-queue-conflation-request",
        valueType = SetClientQueueConflationRequest.class)
public final class SetClientQueueConflationRequestSerialiser
        extends AbstractSessionIdRequestSerialiser<SetClientQueueConflationRequest> {

    /**
     * Constructor.
     * @param sessionIdSerialiser the serialiser to encode session id
     */
    public SetClientQueueConflationRequestSerialiser(final SessionIdSerialiser sessionIdSerialiser) {
        super(SetClientQueueConflationRequest.class, sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out, SetClientQueueConflationRequest value) throws IOException {
        // True is written as 1 and false as 0.
        EncodedDataCodec.writeByte(out, (byte) (value.getConflate() ? 1 : 0));
    }

    @Override
    protected SetClientQueueConflationRequest completeRead(
            InputStream in,
            InternalSessionId sessionId) throws IOException {

        // Only a byte of exactly 1 reads as true. A 0 or any other value, such as 2, reads as
        // false, so no byte is rejected here.
        final boolean conflates = EncodedDataCodec.readByte(in) == 1;
        // The session id arrives as a parameter, so this method reads only the flag.
        return new SetClientQueueConflationRequest(sessionId, conflates);
    }

}
