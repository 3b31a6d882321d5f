package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Base class for session ID based request serialisation.
 */
@Immutable
abstract class AbstractSessionIdRequestSerialiser<T extends AbstractSessionIdRequest>
    extends AbstractSerialiser<T> {

    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     * 
     * @param valueType
     *            the class of the value to be serialised
     * @param sessionIdSerialiser
     *            the serialiser for the session id of each request
     */
    AbstractSessionIdRequestSerialiser(Class<T> valueType,
                                       SessionIdSerialiser sessionIdSerialiser) {
        super(valueType);
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    /**
     * write and readUnchecked are final, so every subclass's wire form starts with the session id.
     * Subclasses supply only the fields that follow it.
     */
    @Override
    public final void write(OutputStream out, T value) throws IOException {
        // The session id must be written first, because readUnchecked reads it before calling
        // completeRead.
        sessionIdSerialiser.write(out, value.getSessionId());
        completeWrite(out, value);
    }

    @Override
    public final T readUnchecked(InputStream in) throws IOException {
        // The id is read here and handed to completeRead, because the request object can only be
        // built once all its fields have been read.
        SessionId sessionId = sessionIdSerialiser.read(in);
        return completeRead(in, sessionId);
    }

    /**
     * Complete the writing process of the given instance after the session ID
     * has been written.
     * 
     * @param out
     *            the output stream to write to
     * @param value
     *            the value to write
     * @throws IOException
     *             if there was a problem writing
     */
    protected abstract void completeWrite(OutputStream out, T value) throws IOException;

    /**
     * Complete the reading process of the given instance after the session ID
     * has been read.
     * 
     * @param in
     *            the input stream to read from
     * @param sessionId
     *            the previously read session ID
     * @return the constructed object
     * @throws IOException
     *             if there was a problem reading
     */
    protected abstract T completeRead(InputStream in, SessionId sessionId) throws IOException;
}
