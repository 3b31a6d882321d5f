/*
 * Encodes a remote server in an early layout: name, first URL, principal, and a map of connection
 * options keyed by a byte code. The type, any further URLs, the missing topic notification filter
 * and the connector are not written. Reading therefore always yields a secondary initiator with a
 * single URL, no filter and no connector.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for protocol version 18.
 */
@CommandSerialiser(
    spec = "protocol18-remote-server",
    valueType = RemoteServers.RemoteServer.class)
public final class Protocol18RemoteServerSerialiser extends AbstractRemoteServerSerialiser {

    @Override
    public void write(OutputStream out, RemoteServers.RemoteServer value) throws IOException {
        // Because of this cast, write accepts only RemoteServerImpl values, and any other
        // implementation fails with a ClassCastException.
        final RemoteServerImpl remoteServer = (RemoteServerImpl) value;
        EncodedDataCodec.writeString(out, remoteServer.getName());
        EncodedDataCodec.writeString(out, remoteServer.getUrl());
        EncodedDataCodec.writeString(out, remoteServer.getPrincipal());
        EncodedDataCodec.writeMap(
            out,
            (o, v) -> EncodedDataCodec.writeByte(out, RemoteServerConnectionOptionConverter.toByte(v)),
            (o, v) -> EncodedDataCodec.writeString(out, v),
            remoteServer.getConnectionOptions());
    }

    @Override
    protected RemoteServers.RemoteServer readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the three string reads fill name, URL and
        // principal in the order write emitted them.
        return RemoteServerImpl.createSecondary(
            RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR,
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readMap(
                in,
                i -> RemoteServerConnectionOptionConverter.fromByte(EncodedDataCodec.readByte(in)),
                i -> EncodedDataCodec.readString(in)),
            null);
    }
}
