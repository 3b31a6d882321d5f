/*
 * Encodes a gateway client as its key, via the key serialiser, followed by the schema and
 * configuration strings, and decodes the three fields in the same order. Instances act as the
 * element codec for the client list and as the payload of successful registration responses.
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
 * Serialiser for {@link GatewayClient}: the key, the schema, then the
 * configuration.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client", valueType = GatewayClient.class)
public final class GatewayClientSerialiser extends AbstractSerialiser<GatewayClient> {

    private final GatewayClientKeySerialiser theKeySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser the key serialiser
     */
    public GatewayClientSerialiser(GatewayClientKeySerialiser keySerialiser) {
        theKeySerialiser = keySerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClient client) throws IOException {
        theKeySerialiser.write(out, client.getKey());
        EncodedDataCodec.writeString(out, client.getSchema());
        EncodedDataCodec.writeString(out, client.getConfiguration());
    }

    @Override
    protected GatewayClient readUnchecked(InputStream in) throws IOException {
        // The key and schema are read into locals so the stream is consumed strictly as written:
        // key, then schema, then configuration as the last constructor argument.
        final GatewayClientKey key = theKeySerialiser.read(in);
        final String schema = EncodedDataCodec.readString(in);
        return new GatewayClient(key, schema, EncodedDataCodec.readString(in));
    }
}
