/*
 * Encodes a GetSelectorsRequest as nothing but its session id, passing both directions to the
 * SessionIdSerialiser given at construction. Reading wraps the decoded id in a new request, so a
 * round trip keeps the one field the request carries.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link GetSelectorsRequest}.
 *
 */
@CommandSerialiser(spec = "protocol29-get-selectors-request", valueType = GetSelectorsRequest.class)
public final class Protocol29GetSelectorsRequestSerialiser extends AbstractSerialiser<GetSelectorsRequest> {

    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     *            session id serialiser
     */
    public Protocol29GetSelectorsRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        // Shared by write and readUnchecked, so the id is encoded and decoded by the same rules.
        this.theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, GetSelectorsRequest request) throws IOException {
        // The request's only field is its session id, so the whole encoded form is whatever the
        // SessionIdSerialiser writes for it.
        theSessionIdSerialiser.write(out, request.getSessionId());
    }

    /**
     * @see com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser#readUnchecked(InputStream)
     */
    @Override
    protected GetSelectorsRequest readUnchecked(InputStream in) throws IOException {
        // Reads exactly what write produced and rebuilds the request around it, with no other
        // fields to consume.
        return new GetSelectorsRequest(theSessionIdSerialiser.read(in));
    }

}
