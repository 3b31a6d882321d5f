/*
 * Encodes a subscription request as a session ID followed by two strings, the selector expression
 * and then the scope. readUnchecked rebuilds the request by reading the same three fields in the
 * same order.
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
 * Serialiser for {@link SubscriptionRequest}.
 */
@CommandSerialiser(spec = "protocol29-subscription-request", valueType = SubscriptionRequest.class)
public final class Protocol29SubscriptionRequestSerialiser extends AbstractSerialiser<SubscriptionRequest> {

    /**
     * Encodes the session ID, which leads the record.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser
     *            session ID serialiser
     */
    public Protocol29SubscriptionRequestSerialiser(
            SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SubscriptionRequest request) throws IOException {
        // The session ID comes first, so the reader must decode it before the two strings.
        sessionIdSerialiser.write(out, request.getSessionId());
        EncodedDataCodec.writeString(out, request.getSelectorExpression());
        EncodedDataCodec.writeString(out, request.getScope());
    }

    @Override
    protected SubscriptionRequest readUnchecked(InputStream in) throws IOException {
        // Left-to-right argument evaluation makes the reads happen in stream order: session ID,
        // then selector, then scope.
        return new SubscriptionRequest(
            sessionIdSerialiser.read(in),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in));
    }
}
