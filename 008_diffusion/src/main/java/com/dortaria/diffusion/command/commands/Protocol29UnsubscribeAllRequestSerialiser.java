/*
 * Serialises an UnsubscribeAllRequest as a single encoded string holding its selector and rebuilds
 * the request from that one string.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@code UnsubscribeAllRequest} command serialiser.
 *
 */
@CommandSerialiser(spec = "protocol29-unsubscribe-all-request", valueType = UnsubscribeAllRequest.class)
public final class Protocol29UnsubscribeAllRequestSerialiser extends AbstractSerialiser<UnsubscribeAllRequest> {
    @Override
    public void write(OutputStream out, UnsubscribeAllRequest value) throws IOException {
        // The selector is the only field of the request, so this one string is the complete wire
        // form that readUnchecked expects.
        EncodedDataCodec.writeString(out, value.getSelector());
    }

    @Override
    protected UnsubscribeAllRequest readUnchecked(InputStream in) throws IOException {
        return new UnsubscribeAllRequest(EncodedDataCodec.readString(in));
    }
}
