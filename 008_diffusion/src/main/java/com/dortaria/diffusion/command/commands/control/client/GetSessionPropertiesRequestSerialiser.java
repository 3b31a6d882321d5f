/*
 * Encodes and decodes a GetSessionPropertiesRequest on the wire. The session ID serialiser goes to
 * the base class, and completeRead receives an already decoded session ID. This class therefore
 * writes and reads only the property-name collection that completes the request.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * Serialiser for {@link GetSessionPropertiesRequest}.
 */
@CommandSerialiser(spec="get-session-properties-request", valueType=GetSessionPropertiesRequest.class) // NON-NLS
public final class GetSessionPropertiesRequestSerialiser
    extends AbstractSessionIdRequestSerialiser<GetSessionPropertiesRequest> {
    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     *            session ID serialiser
     */
    public GetSessionPropertiesRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(
            OutputStream out,
            GetSessionPropertiesRequest value) throws IOException {
        // The set's iteration order decides the byte order of the names. The reader collects them
        // into a HashSet, so that order carries no meaning.
        EncodedDataCodec.writeStrings(
                out,
                value.getRequiredProperties());
    }

    @Override
    protected GetSessionPropertiesRequest completeRead(
            InputStream in,
            InternalSessionId sessionId) throws IOException {
        // Reads the names into a fresh HashSet, so duplicate names in the stream collapse to one
        // before the request is built.
        return new GetSessionPropertiesRequest(
            sessionId,
            EncodedDataCodec.readCollection(in, HashSet::new, EncodedDataCodec::readString)
        );
    }
}
