/*
 * Writes a remote server check result as a one-byte connection state code followed by the failure
 * message string, and reads the two back in that order into a CheckRemoteServerResultImpl.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link RemoteServers.CheckRemoteServerResult}: the
 * connection state and the failure message.
 */
@CommandSerialiser(
    spec = "check-remote-server-result",
    valueType = RemoteServers.CheckRemoteServerResult.class)
public final class CheckRemoteServerResultSerialiser extends AbstractSerialiser<RemoteServers.CheckRemoteServerResult> {

    /**
     * Each byte is the code that goes on the stream for a state, so both ends must share this
     * table. Renumbering an entry changes how data that is already encoded is read.
     */
    private static final EnumConverter<ConnectionState> CONVERTER =
        new EnumConverter.Builder<>(ConnectionState.class)
            .bimap((byte) 0, ConnectionState.INACTIVE)
            .bimap((byte) 1, ConnectionState.CONNECTED)
            .bimap((byte) 2, ConnectionState.RETRYING)
            .bimap((byte) 3, ConnectionState.FAILED)
            .bimap((byte) 4, ConnectionState.MISSING)
            .build();

    /**
     * Constructor.
     */
    public CheckRemoteServerResultSerialiser() {
        super(RemoteServers.CheckRemoteServerResult.class);
    }

    @Override
    public void write(OutputStream out, RemoteServers.CheckRemoteServerResult value) throws IOException {
        // Only CheckRemoteServerResultImpl values can be written; any other implementation of the
        // interface throws ClassCastException here.
        final CheckRemoteServerResultImpl result = (CheckRemoteServerResultImpl) value;
        // The state byte must come before the message, because readUnchecked reads them in that
        // order.
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(result.getConnectionState()));
        EncodedDataCodec.writeString(out, result.getFailureMessage());
    }

    @Override
    protected RemoteServers.CheckRemoteServerResult readUnchecked(InputStream in) throws IOException {
        // The state is read first, so that the message string is read from the bytes that follow
        // it.
        final ConnectionState state = CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        return new CheckRemoteServerResultImpl(state, EncodedDataCodec.readString(in));
    }
}
