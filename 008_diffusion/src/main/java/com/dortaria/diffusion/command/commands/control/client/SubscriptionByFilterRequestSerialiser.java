/*
 * Writes a SubscriptionByFilterRequest as two strings, the session filter and then the selector
 * expression, and reads them back in the same order. The scope is not written, so every decoded
 * request carries an empty scope string.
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
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "subscription-by-filter-request",
    valueType = SubscriptionByFilterRequest.class)
public final class SubscriptionByFilterRequestSerialiser extends AbstractSerialiser<SubscriptionByFilterRequest> {

    @Override
    protected SubscriptionByFilterRequest readUnchecked(InputStream in) throws IOException {
        final String sessionFilter = EncodedDataCodec.readString(in);
        final String selectorExpression = EncodedDataCodec.readString(in);
        // Because equals also compares scope, a decoded request equals the written one only when
        // that one's scope was empty.
        return new SubscriptionByFilterRequest(
            sessionFilter, 
            selectorExpression, 
            "");
    }

    @Override
    public void write(OutputStream out, SubscriptionByFilterRequest request) throws IOException {
        // The order of these two writes fixes the wire layout that readUnchecked expects.
        EncodedDataCodec.writeString(out, request.getSessionFilter());
        EncodedDataCodec.writeString(out, request.getSelectorExpression());
    }

}
