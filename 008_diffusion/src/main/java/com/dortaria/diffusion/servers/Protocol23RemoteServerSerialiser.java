/*
 * Encodes a remote server as name, first URL, principal, connection options keyed by a byte code,
 * and then the missing topic notification filter. Type, extra URLs and connector are not carried.
 * Reading always builds a secondary initiator with the one URL and a null connector. Each field is
 * read into a local in write order before the server is built.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Serialiser for protocol version 23.
 * <p>
 * This serialiser adds the Missing Topic Notification filter, which is written as an empty string when it is
 * <code>null</code> and read back as <code>null</code> when empty.
 */
@CommandSerialiser(
    spec = "protocol23-remote-server",
    valueType = RemoteServers.RemoteServer.class)
public final class Protocol23RemoteServerSerialiser extends AbstractRemoteServerSerialiser {

    @Override
    public void write(OutputStream out, RemoteServers.RemoteServer value) throws IOException {
        // Only RemoteServerImpl values can be written, and any other implementation fails at this
        // cast.
        final RemoteServerImpl remoteServer = (RemoteServerImpl) value;
        EncodedDataCodec.writeString(out, remoteServer.getName());
        // getUrl returns only the first URL, so a server with two URLs comes back with just the
        // first.
        EncodedDataCodec.writeString(out, remoteServer.getUrl());
        EncodedDataCodec.writeString(out, remoteServer.getPrincipal());
        EncodedDataCodec.writeMap(
            out,
            (o, v) -> EncodedDataCodec.writeByte(out, RemoteServerConnectionOptionConverter.toByte(v)),
            (o, v) -> EncodedDataCodec.writeString(out, v),
            remoteServer.getConnectionOptions());

        final String filter = remoteServer.getMissingTopicNotificationFilter();
        // Empty marks absence, so a filter that is itself the empty string also reads back as
        // null.
        if (filter == null) {
            EncodedDataCodec.writeString(out, "");
        } else {
            EncodedDataCodec.writeString(out, filter);
        }
    }

    @Override
    protected RemoteServers.RemoteServer readUnchecked(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final String url = EncodedDataCodec.readString(in);
        final String principal = EncodedDataCodec.readString(in);
        final Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions = EncodedDataCodec.readMap(
            in,
            i -> RemoteServerConnectionOptionConverter.fromByte(EncodedDataCodec.readByte(in)),
            i -> EncodedDataCodec.readString(in));

        final String mtnFilter = EncodedDataCodec.readString(in);
        return RemoteServerImpl.createSecondary(
            RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR,
            name,
            url,
            principal,
            connectionOptions,
            mtnFilter.isEmpty() ? null : mtnFilter);
    }
}
