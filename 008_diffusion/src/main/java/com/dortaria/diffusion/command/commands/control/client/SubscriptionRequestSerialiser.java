/*
 * Writes a SubscriptionRequest as its session ID, encoded by the injected SessionIdSerialiser,
 * followed by the selector string, and reads the two back in that order. The scope is not part of
 * the encoding, and decoding supplies an empty scope.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest}.
 *
 */
@CommandSerialiser(spec="subscription-request", valueType=SubscriptionRequest.class)
public final class SubscriptionRequestSerialiser extends AbstractSerialiser<SubscriptionRequest> {

    /**
     * Shared by write and readUnchecked, so both sides use the same session ID encoding.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructs an instance of {@link SubscriptionRequestSerialiser}.
     *
     * @param sessionIdSerialiser serialiser for session IDs
     */
    public SubscriptionRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SubscriptionRequest request) throws IOException {
        sessionIdSerialiser.write(out, request.getSessionId());
        EncodedDataCodec.writeString(out, request.getSelectorExpression());
    }

    @Override
    protected SubscriptionRequest readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the session ID is read before the selector,
        // matching the order used by write.
        return new SubscriptionRequest(sessionIdSerialiser.read(in), EncodedDataCodec.readString(in), "");
    }
}
