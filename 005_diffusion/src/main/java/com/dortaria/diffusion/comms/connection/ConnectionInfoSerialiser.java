/*
 * Encodes and decodes connection info as four fields in a fixed order: a protocol version byte,
 * the connection type as a 32-bit ordinal, a capabilities byte and the proposed reconnect time as
 * a 32-bit int. The fields carry no tags, so write and readUnchecked must keep the same order.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the wire serialisation of ConnectionInfo.
 *
 */
public final class ConnectionInfoSerialiser extends AbstractSerialiser<ConnectionInfo> {

    @Override
    public void write(OutputStream out, ConnectionInfo value) throws IOException {
        EncodedDataCodec.writeByte(out, value.getProtocolVersion().asByte());
        // The type is sent as its enum ordinal, so reordering the InternalConnectionType constants
        // changes what each value means on the wire.
        EncodedDataCodec.writeInt32(out, value.getConnectionType().ordinal());
        EncodedDataCodec.writeByte(out, value.getCapabilities().asByte());
        EncodedDataCodec.writeInt32(out, value.getClientProposedReconnectTime());
    }

    @Override
    protected ConnectionInfo readUnchecked(InputStream in) throws IOException {
        final ProtocolVersion protocolVersion = ProtocolVersion.fromByte(EncodedDataCodec.readByte(in));
        final int connectionTypeByte = EncodedDataCodec.readInt32(in);
        final InternalConnectionType[] connectionTypes = InternalConnectionType.values();
        // An out-of-range ordinal, such as -1 or one equal to values().length, becomes an
        // IOException instead of an array index error.
        if (connectionTypeByte < 0 || connectionTypeByte >= connectionTypes.length) {
            throw new IOException("Invalid connection type: " + connectionTypeByte);
        }
        final InternalConnectionType connectionType = connectionTypes[connectionTypeByte];
        final ConnectionCapabilities capabilities = ConnectionCapabilities.fromByte(EncodedDataCodec.readByte(in));
        final int reconnectionTimeout = EncodedDataCodec.readInt32(in);

       // The constructor takes its arguments in a different order from the wire order.
       return new ConnectionInfo(connectionType, capabilities, protocolVersion, reconnectionTimeout);
    }
}
