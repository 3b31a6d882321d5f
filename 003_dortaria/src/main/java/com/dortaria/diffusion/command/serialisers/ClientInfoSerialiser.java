/*
 * Writes a ClientInfo as four fields in a fixed order: the session id through the injected session
 * id serialiser, a unified-API flag byte, the connection type's enum ordinal as a 32-bit int, and
 * the connector name string. readUnchecked reads the same fields in the same order to rebuild the
 * value, so both methods must change together.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link ClientInfo}.
 *
 */
public final class ClientInfoSerialiser extends AbstractSerialiser<ClientInfo> {

    private final Serialiser<InternalSessionId> sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser session id serialiser
     */
    public ClientInfoSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(ClientInfo.class);

        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, ClientInfo clientInfo) throws IOException {
        // The session id must be an InternalSessionId, or this cast throws ClassCastException
        // before anything is written.
        sessionIdSerialiser.write(out, (InternalSessionId) clientInfo.getSessionId());
        EncodedDataCodec.writeByte(out, clientInfo.isUnifiedAPI() ? (byte) 1 : (byte) 0);
        // The wire value is tied to the declaration order of InternalConnectionType, so reordering
        // or inserting constants changes what a reader decodes.
        EncodedDataCodec.writeInt32(out, clientInfo.getConnectionType().ordinal());
        EncodedDataCodec.writeString(out, clientInfo.getConnectorName());
    }

    @Override
    protected ClientInfo readUnchecked(InputStream in) throws IOException {
        final SessionId
            sessionId = sessionIdSerialiser.read(in);
        final boolean
            isUnifiedAPI = EncodedDataCodec.readByte(in) != 0;
        final int
            connectionTypeValue = EncodedDataCodec.readInt32(in);
        // An index outside the enum's range, say 7 when there are fewer constants, throws
        // ArrayIndexOutOfBoundsException rather than IOException.
        final InternalConnectionType
            connectionType = InternalConnectionType.values()[connectionTypeValue];
        final String
            connectorName = EncodedDataCodec.readString(in);
        return new ClientInfo(sessionId, isUnifiedAPI, connectionType, connectorName);
    }
}
