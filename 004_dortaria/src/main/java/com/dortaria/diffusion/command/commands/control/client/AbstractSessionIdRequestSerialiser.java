package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AbstractSessionIdRequest} types.
 *
 */
@Immutable
public abstract class AbstractSessionIdRequestSerialiser<T extends AbstractSessionIdRequest> extends AbstractSerialiser<T> {

    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param valueType
     * @param sessionIdSerialiser
     */
    AbstractSessionIdRequestSerialiser(Class<T> valueType, SessionIdSerialiser sessionIdSerialiser) {
        super(valueType);
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     */
    protected AbstractSessionIdRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public final void write(OutputStream out, T value) throws IOException {
        // The session ID always comes first on the wire, so completeWrite and completeRead handle
        // only what follows it, in the same order.
        sessionIdSerialiser.write(out, value.getSessionId());
        completeWrite(out, value);
    }

    @Override
    public final T readUnchecked(InputStream in) throws IOException {
        // Subclasses receive the already decoded ID and build the value from it plus their own
        // fields.
        InternalSessionId sessionId = sessionIdSerialiser.read(in);
        return completeRead(in, sessionId);
    }

    /**
     * Write any additional fields.
     *
     * @param out
     * @param value
     * @throws IOException
     */
    protected abstract void completeWrite(OutputStream out, T value) throws IOException;

    /**
     * Read any additional fields.
     *
     * @param in
     * @param sessionId
     * @return an instance of T.
     * @throws IOException
     */
    protected abstract T completeRead(InputStream in, InternalSessionId sessionId) throws IOException;
}
