/*
 * Converts a ClientInfo to and from a byte stream as three consecutive fields: the session id, the
 * connection info, then the connector name as an encoded string. Reading takes the fields back in
 * the same order to rebuild the object, so any change to the order or content in write needs the
 * matching change in readUnchecked.
 */
package com.dortaria.diffusion.client.info;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ConnectionInfoSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Define how to serialise {@link ClientInfo}.
 *
 */
public final class ClientInfoSerialiser extends AbstractSerialiser<ClientInfo> {

    private final Serialiser<InternalSessionId> sessionIdSerialiser;
    private final ConnectionInfoSerialiser connectionInfoSerialiser;

    /**
     * Basic constructor.
     */
    public ClientInfoSerialiser(SessionIdSerialiser sessionIdSerialiser, ConnectionInfoSerialiser connectionInfoSerialiser) {
        super(ClientInfo.class);
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.connectionInfoSerialiser = connectionInfoSerialiser;
    }

    @Override
    public void write(OutputStream out, ClientInfo clientInfo) throws IOException {
        // The cast requires the session id to be an InternalSessionId; any other SessionId
        // implementation fails here with a ClassCastException.
        sessionIdSerialiser.write(out, (InternalSessionId) clientInfo.getSessionId());
        connectionInfoSerialiser.write(out, clientInfo.getConnectionInfo());
        EncodedDataCodec.writeString(out, clientInfo.getConnectorName());
    }
    
    @Override
    protected ClientInfo readUnchecked(InputStream in) throws IOException {
        // Each field is read straight after the previous one, with no separator or count, so the
        // stream must be positioned at the start of a value written by write.
        final SessionId sessionId = sessionIdSerialiser.read(in);
        final ConnectionInfo connectionInfo = connectionInfoSerialiser.read(in);
        final String connectorName = EncodedDataCodec.readString(in);
        return new ClientInfo(sessionId, connectionInfo, connectorName);
    }

}
