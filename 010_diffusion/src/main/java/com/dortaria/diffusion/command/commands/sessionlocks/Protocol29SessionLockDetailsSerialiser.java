/*
 * Writes and reads lock details as three fields in a fixed order: the server name as an encoded
 * string, the session identifier through the injected session-id serialiser, and the sequence as a
 * 64-bit integer. The read side rebuilds a SessionLockDetailsImpl from the same fields in the same
 * order.
 */
package com.dortaria.diffusion.command.commands.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Protocol 29 serialiser for lock details.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol29-session-lock-details",
    valueType = ClientControl.SessionLockDetails.class)
public final class Protocol29SessionLockDetailsSerialiser
    extends AbstractSerialiser<ClientControl.SessionLockDetails> {

    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser serialiser
     */
    public Protocol29SessionLockDetailsSerialiser(
        SessionIdSerialiser sessionIdSerialiser) {

        theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, ClientControl.SessionLockDetails details)
        throws IOException {

        EncodedDataCodec.writeString(out, details.serverName());
        // The cast requires the details to carry an InternalSessionId, as SessionLockDetailsImpl
        // does. Any other SessionId implementation throws ClassCastException here.
        theSessionIdSerialiser.write(out, (InternalSessionId) details.sessionId());
        EncodedDataCodec.writeInt64(out, details.sequence());
    }

    @Override
    protected ClientControl.SessionLockDetails readUnchecked(InputStream in)
        throws IOException {

        // Java evaluates constructor arguments left to right, so the three reads consume the
        // stream in the order that write produced the fields.
        return new SessionLockDetailsImpl(
            EncodedDataCodec.readString(in),
            theSessionIdSerialiser.read(in),
            EncodedDataCodec.readInt64(in));
    }
}
