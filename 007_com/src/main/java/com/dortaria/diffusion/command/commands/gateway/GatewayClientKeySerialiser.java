/*
 * Encodes a gateway client key as two strings, type then id, and decodes them in that order. The
 * client serialiser and the client detail list serialiser both embed it for their keys.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayClientKey}: the type, then the id.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-key", valueType = GatewayClientKey.class)
public final class GatewayClientKeySerialiser extends AbstractSerialiser<GatewayClientKey> {

    @Override
    public void write(OutputStream out, GatewayClientKey key) throws IOException {
        EncodedDataCodec.writeString(out, key.getType());
        EncodedDataCodec.writeString(out, key.getId());
    }

    @Override
    protected GatewayClientKey readUnchecked(InputStream in) throws IOException {
        // The type is read into a local first, so the stream is consumed in the written order
        // before the id.
        final String type = EncodedDataCodec.readString(in);
        return new GatewayClientKey(type, EncodedDataCodec.readString(in));
    }
}
