/*
 * Encodes connection info as the protocol version byte, then the connection type's enum ordinal as
 * a 32-bit int, then the capabilities through the supplied capabilities serialiser, and decodes
 * the fields in exactly that order into a ConnectionInfoImpl.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link ConnectionInfo}.
 */
public final class ConnectionInfoSerialiser extends
    AbstractSerialiser<ConnectionInfo> {

    private final ConnectionCapabilitiesSerialiser connCapabilitiesSerialiser;

    /**
     * Constructor
     *
     * @param connCapabilitiesSerialiser the serialiser for the connection
     *          capabilities.
     */
    public ConnectionInfoSerialiser(ConnectionCapabilitiesSerialiser connCapabilitiesSerialiser) {
        super(ConnectionInfo.class);
        this.connCapabilitiesSerialiser = connCapabilitiesSerialiser;
    }

    @Override
    public void write(OutputStream stream, ConnectionInfo value) throws IOException {
        EncodedDataCodec.writeByte(stream, value.getProtocolVersion());
        // The type travels as its ordinal, so reordering or inserting enum constants changes what
        // earlier encodings decode to; ordinal 2 always reads back as whichever constant is third.
        EncodedDataCodec.writeInt32(stream, value.getConnectionType().ordinal());
        connCapabilitiesSerialiser.write(stream, value.getCapabilities());
    }

    @Override
    protected ConnectionInfo readUnchecked(InputStream stream) throws IOException {
        byte protocolVersion = EncodedDataCodec.readByte(stream);
        int connectionTypeByte = EncodedDataCodec.readInt32(stream);
        // An ordinal outside 0 to values().length-1 throws ArrayIndexOutOfBoundsException rather
        // than an IOException.
        InternalConnectionType connectionType = InternalConnectionType.values()[connectionTypeByte];
        ConnectionCapabilities capabilities = connCapabilitiesSerialiser.read(stream);
        return new ConnectionInfoImpl(connectionType, capabilities, protocolVersion);
    }

}
