/*
 * Encodes a gateway validation response as one byte, its ordinal, and decodes it by indexing the
 * cached constants with that byte.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for a {@link Gateway.GatewayValidationResponse}: one byte.
 */
@Immutable
@CommandSerialiser(spec = "gateway-validation-response", valueType = Gateway.GatewayValidationResponse.class)
public final class GatewayValidationResponseSerialiser extends AbstractSerialiser<Gateway.GatewayValidationResponse> {

    /**
     * Cached once, because values() returns a new array on each call. The index of each constant
     * is its byte on the wire.
     */
    private static final Gateway.GatewayValidationResponse[] VALUES =
        Gateway.GatewayValidationResponse.values();

    @Override
    public void write(OutputStream out, Gateway.GatewayValidationResponse response) throws IOException {
        // Example: the constant with ordinal 2 is written as byte 2, and readUnchecked returns
        // VALUES[2].
        EncodedDataCodec.writeByte(out, (byte) response.ordinal());
    }

    @Override
    protected Gateway.GatewayValidationResponse readUnchecked(InputStream in) throws IOException {
        return VALUES[EncodedDataCodec.readByte(in)];
    }
}
