/*
 * Converts gateway clients to and from the SerialisedObject form used for persistence, and hands
 * the byte encoding to a GatewayClientSerialiser taken from the serialisation context. serialise
 * keys each result by the type GATEWAY_CLIENT and the string form of the client's own key.
 * deserialise decodes only the stored bytes and wraps read failures in a SerialisedObjectException
 * that names the object.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for gateway clients.
 *
 */
@Immutable
public final class GatewayClientPersistenceSerialiser implements PersistenceSerialiser<GatewayClient> {

    /**
     * Looked up once at construction and used for both writing and reading, so the two directions
     * share one encoding.
     */
    private final Serialiser<GatewayClient> theSerialiser;

    /**
     * Constructor.
     * 
     * @param serialisers the serialisation context.
     */
    public GatewayClientPersistenceSerialiser(SerialisationContext serialisers) {
        theSerialiser = serialisers.getInstance(GatewayClientSerialiser.class);
    }

    @Override
    public SerialisedObject serialise(GatewayClient gatewayClient) {
        try {
            final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
            theSerialiser.write(out, gatewayClient);
            // Clients whose keys give equal strings produce equal SerialisedKeys.
            return new SerialisedObject(
                new SerialisedKey(
                    SerialisedKey.Type.GATEWAY_CLIENT,
                    gatewayClient.getKey().toStringKey()),
                "",
                out.toIBytes());
        }
        catch (IOException ex) {
            // The checked IOException is rethrown unchecked because serialise declares no checked
            // exceptions.
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public GatewayClient deserialise(SerialisedObject serialised) throws SerialisedObjectException {
        try {
            return theSerialiser.read(serialised.getSerialisedForm().asInputStream());
        }
         catch (IOException ex) {
            throw new SerialisedObjectException("Error restoring gateway client from " + serialised, ex);
        }
    }
}
