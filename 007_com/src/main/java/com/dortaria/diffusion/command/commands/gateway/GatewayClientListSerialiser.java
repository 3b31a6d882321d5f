/*
 * Encodes a list of gateway clients as a collection whose elements are written by the given client
 * serialiser, and decodes it back into a list.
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
 * Serialiser for {@link GatewayClientList}: the clients as a list.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-list", valueType = GatewayClientList.class)
public final class GatewayClientListSerialiser extends AbstractSerialiser<GatewayClientList> {

    private final GatewayClientSerialiser theClientSerialiser;

    /**
     * Constructor.
     *
     * @param clientSerialiser the client serialiser
     */
    public GatewayClientListSerialiser(GatewayClientSerialiser clientSerialiser) {
        theClientSerialiser = clientSerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClientList list) throws IOException {
        // The client serialiser is handed to the codec as the element writer, so each client
        // appears as its key, schema and configuration.
        EncodedDataCodec.writeCollection(out, theClientSerialiser, list.getGatewayClients());
    }

    @Override
    protected GatewayClientList readUnchecked(InputStream in) throws IOException {
        // The decoded list is passed straight to GatewayClientList, whose equality compares
        // elements in order, so element order matters after a round trip.
        return new GatewayClientList(EncodedDataCodec.readList(in, theClientSerialiser));
    }
}
