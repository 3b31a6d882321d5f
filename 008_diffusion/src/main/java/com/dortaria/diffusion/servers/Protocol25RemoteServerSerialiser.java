/*
 * Encodes a remote server in a layout that carries every field of RemoteServerImpl, in this order:
 * a type byte, name, the full URL list, principal, connection options keyed by a byte code, filter
 * and connector. Reading follows the same order and passes the decoded type to the constructor, so
 * servers of any type survive a round trip. The one exception is that an empty filter or connector
 * comes back as null. Any change to the field order must be made in write and read together, or
 * the later fields will be misread.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Serialiser for protocol version 25.
 * <p>
 * This serialiser adds the remote server type and the connector, and reads and writes the URLs as a string array
 * rather than a single string. A <code>null</code> filter or connector is written as an empty string.
 */
@CommandSerialiser(
    spec = "protocol25-remote-server",
    valueType = RemoteServers.RemoteServer.class)
public final class Protocol25RemoteServerSerialiser extends AbstractRemoteServerSerialiser {

    @Override
    public void write(OutputStream out, RemoteServers.RemoteServer value) throws IOException {
        final RemoteServerImpl remoteServer = (RemoteServerImpl) value;

        // The type byte comes ahead of the name, unlike the older layouts, which start with the
        // name.
        EncodedDataCodec.writeByte(out, RemoteServerTypeConvertor.toByte(remoteServer.getType()));
        EncodedDataCodec.writeString(out, remoteServer.getName());
        EncodedDataCodec.writeStrings(out, remoteServer.getUrls());
        EncodedDataCodec.writeString(out, remoteServer.getPrincipal());
        EncodedDataCodec.writeMap(
            out,
            (o, v) -> EncodedDataCodec.writeByte(out, RemoteServerConnectionOptionConverter.toByte(v)),
            (o, v) -> EncodedDataCodec.writeString(out, v),
            remoteServer.getConnectionOptions());

        final String filter = remoteServer.getMissingTopicNotificationFilter();
        if (filter == null) {
            EncodedDataCodec.writeString(out, "");
        } else {
            EncodedDataCodec.writeString(out, filter);
        }
        final String connector = remoteServer.getConnector();
        // A null connector, as createSecondary produces, is sent as an empty string and read back
        // as null.
        if (connector == null) {
            EncodedDataCodec.writeString(out, "");
        } else {
            EncodedDataCodec.writeString(out, connector);
        }
    }

    @Override
    protected RemoteServers.RemoteServer readUnchecked(InputStream in) throws IOException {
        final RemoteServers.RemoteServer.Type type = RemoteServerTypeConvertor.fromByte(EncodedDataCodec.readByte(in));
        final String name = EncodedDataCodec.readString(in);
        final List<String> urls = EncodedDataCodec.readStrings(in);
        final String principal = EncodedDataCodec.readString(in);
        final Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions = EncodedDataCodec.readMap(
            in,
            i -> RemoteServerConnectionOptionConverter.fromByte(EncodedDataCodec.readByte(in)),
            i -> EncodedDataCodec.readString(in));
        final String mtnFilter = EncodedDataCodec.readString(in);
        final String connector = EncodedDataCodec.readString(in);
        // The constructor is called directly rather than createSecondary, so the decoded type and
        // all the URLs are kept.
        return new RemoteServerImpl(
            type,
            name,
            urls,
            principal,
            connectionOptions,
            mtnFilter.isEmpty() ? null : mtnFilter,
            connector.isEmpty() ? null : connector);
    }
}
