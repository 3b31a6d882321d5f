/*
 * Carries a ReplicateSession between nodes by delegating entirely to the session data serialiser.
 * The wire form is exactly the session data, with no extra header or fields, and reading wraps the
 * decoded data in a new ReplicateSession.
 */
package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.dortaria.diffusion.hazelcast.serialisers.SessionDataSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.replication.hazelcast.sessions.ReplicateSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ReplicateSession}.
 */
@Immutable
public final class ReplicateSessionSerialiser
    extends AbstractSerialiser<ReplicateSession> {

    /**
     * Does all the encoding work; this class adds nothing to the bytes.
     */
    private final SessionDataSerialiser sessionDataSerialiser;

    /**
     * Constructor.
     *
     * @param sessionDataSerialiser the serialiser for the session data
     */
    public ReplicateSessionSerialiser(
            SessionDataSerialiser sessionDataSerialiser) {
        this.sessionDataSerialiser = sessionDataSerialiser;
    }

    @Override
    protected ReplicateSession readUnchecked(
            InputStream in) throws IOException {
        // The read consumes exactly what sessionDataSerialiser.write produced.
        return new ReplicateSession(sessionDataSerialiser.read(in));
    }

    @Override
    public void write(
            OutputStream out,
            ReplicateSession value) throws IOException {
        // Only the session data is written, so any other state a ReplicateSession might hold is
        // not sent.
        sessionDataSerialiser.write(out, value.getSessionData());
    }

}
