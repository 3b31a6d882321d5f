/*
 * Encodes a subscribe-by-filter request as three plain strings, in this order: session filter,
 * selector expression, scope. There are no option bytes and no length prefix for the record, so
 * reader and writer depend only on keeping this order.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SubscriptionByFilterRequest}.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol29-subscription-by-filter-request",
    valueType = SubscriptionByFilterRequest.class)
public final class Protocol29SubscriptionByFilterRequestSerialiser
        extends AbstractSerialiser<SubscriptionByFilterRequest> {

    /**
     * Constructor.
     */
    public Protocol29SubscriptionByFilterRequestSerialiser() {
    }

    @Override
    public void write(OutputStream out, SubscriptionByFilterRequest request) throws IOException {
        // Written in the same order the reader passes the strings to the constructor.
        EncodedDataCodec.writeString(out, request.getSessionFilter());
        EncodedDataCodec.writeString(out, request.getSelectorExpression());
        EncodedDataCodec.writeString(out, request.getScope());
    }

    @Override
    protected SubscriptionByFilterRequest readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the three reads fill the constructor's filter,
        // selector and scope parameters in stream order.
        return new SubscriptionByFilterRequest(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in));
    }
}
