/*
 * Writes a ClientSummary as its principal string followed by one code byte for the client type and
 * one for the transport type. It reads those same three items back into a new ClientSummaryImpl.
 * Each instance builds its two converters once and reuses them to map code bytes back to
 * constants.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.ClientSummary;
import com.dortaria.diffusion.client.types.serialisation.ByteEnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link ClientSummary}.
 */
@Immutable
public final class ClientSummarySerialiser extends AbstractSerialiser<ClientSummary> {

    /**
     * The converters are created once per serialiser and reused on every read.
     */
    private final ByteEnumConverter<ClientSummary.ClientType> clientTypeConverter =
        ByteEnumConverter.forClass(ClientSummary.ClientType.class);
    private final ByteEnumConverter<ClientSummary.TransportType> transportTypeConverter =
        ByteEnumConverter.forClass(ClientSummary.TransportType.class);

    /**
     * Constructor.
     *
     */
    public ClientSummarySerialiser() {
        super(ClientSummary.class);
    }

    @Override
    public void write(OutputStream out, ClientSummary value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPrincipal());
        // Only getCode() goes on the wire, so writer and reader must share the same code for each
        // constant.
        EncodedDataCodec.writeByte(out, value.getClientType().getCode());
        EncodedDataCodec.writeByte(out, value.getTransportType().getCode());
    }

    @Override
    public ClientSummary readUnchecked(InputStream in) throws IOException {
        final String principal = EncodedDataCodec.readString(in);
        // The two bytes are read in write order, client type first and transport type second;
        // swapping them would decode each code with the wrong converter.
        final ClientSummary.ClientType clientType = this.clientTypeConverter.fromCode(EncodedDataCodec.readByte(in));
        final ClientSummary.TransportType transportType =
            this.transportTypeConverter.fromCode(EncodedDataCodec.readByte(in));
        // Reading always yields a ClientSummaryImpl, whatever ClientSummary implementation was
        // written.
        return new ClientSummaryImpl(principal, clientType, transportType);
    }
}
