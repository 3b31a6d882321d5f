/*
 * Encodes an unsubscribe-all-by-filter request as two strings, the selector expression followed by
 * the session filter. This is the reverse of the filter-then-selector order used by the
 * subscribe-by-filter serialiser.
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
 * Serialiser for {@link UnsubscribeAllByFilterRequest}.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol29-unsubscribe-all-by-filter-request",
    valueType = UnsubscribeAllByFilterRequest.class)
public final class Protocol29UnsubscribeAllByFilterRequestSerialiser
        extends AbstractSerialiser<UnsubscribeAllByFilterRequest> {

    /**
     * Default constructor.
     */
    public Protocol29UnsubscribeAllByFilterRequestSerialiser() {
    }

    @Override
    public void write(OutputStream out, UnsubscribeAllByFilterRequest request) throws IOException {
        // The selector is written first here, unlike the subscribe-by-filter record.
        EncodedDataCodec.writeString(out, request.getSelectorExpression());
        EncodedDataCodec.writeString(out, request.getSessionFilter());
    }

    @Override
    protected UnsubscribeAllByFilterRequest readUnchecked(InputStream in) throws IOException {
        // The first string read becomes the selector and the second becomes the session filter,
        // because arguments are evaluated left to right.
        return new UnsubscribeAllByFilterRequest(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in));
    }
}
