/*
 * Encodes a SessionDescription as five values in a fixed order: the principal string, the roles
 * collection, a connection type byte, a protocol version byte and the session ID. readUnchecked
 * reads them back in that order and builds a SessionDescriptionImpl. Any change to write must be
 * mirrored in readUnchecked.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionDescription}.
 *
 */
@Immutable
@CommandSerialiser(
        spec = "session-description",
        valueType = SessionDescription.class
)
public final class SessionDescriptionSerialiser extends AbstractSerialiser<SessionDescription> {

    /**
     * Handles the session ID, which is the last value on the stream.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Creates an instance of this class.
     * @param sessionIdSerialiser for internal session IDs
     */
    public SessionDescriptionSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionDescription value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPrincipal());

        // Each role is written with writeString through the inherited writeCollection. readList on
        // the read side reads them back with readString.
        writeCollection(out, EncodedDataCodec::writeString, value.getAssignedRoles());

        // The connection type is mapped to a byte by TYPE_CONVERTER, and readUnchecked reverses
        // the mapping with fromByte.
        EncodedDataCodec.writeByte(
                out, InternalConnectionType.TYPE_CONVERTER.toByte(value.getConnectionType()));

        EncodedDataCodec.writeByte(out, value.getProtocolVersion().asByte());

        sessionIdSerialiser.write(out, value.getSessionId());
    }

    @Override
    protected SessionDescriptionImpl readUnchecked(InputStream in) throws IOException {
        String principal = EncodedDataCodec.readString(in);

        List<String> roles = readList(in, EncodedDataCodec::readString);

        InternalConnectionType clientType =
                InternalConnectionType.TYPE_CONVERTER.fromByte(
                        EncodedDataCodec.readByte(in));

        // The protocol version round-trips through asByte on write and ProtocolVersion.fromByte on
        // read.
        ProtocolVersion protocolVersion = ProtocolVersion.fromByte(EncodedDataCodec.readByte(in));

        // The session ID is read last because write puts it after the two bytes.
        InternalSessionId sessionId = sessionIdSerialiser.readUnchecked(in);

        // The roles arrive as a list and are turned into a set with ImmutableSet.from before being
        // passed to the constructor, which takes a Set.
        return new SessionDescriptionImpl(
                principal, ImmutableSet.from(roles), clientType, protocolVersion, sessionId);
    }
}
