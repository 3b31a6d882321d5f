/*
 * Converts ClientInfo to and from a byte stream by delegating the token and the connection info to
 * their own serialisers and writing the session properties as a string map. Reading must consume
 * the fields in exactly the order write produces them: token, then connection info, then
 * properties. Changing one side without the other misaligns every later field. The session id
 * travels inside the properties rather than as a separate field.
 */
package com.dortaria.diffusion.client.info;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenSerialiser;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ConnectionInfoSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser.
 */
@Immutable
public final class ClientInfoSerialiser extends AbstractSerialiser<ClientInfo> {
    private final ConnectionInfoSerialiser connectionInfoSerialiser;
    private final SessionTokenSerialiser sessionTokenSerialiser;

    /**
     * Constructor.
     *
     * @param sessionTokenSerialiser the session token serialiser
     * @param connectionInfoSerialiser the connection info serialiser
     */
    public ClientInfoSerialiser(
            SessionTokenSerialiser sessionTokenSerialiser,
            ConnectionInfoSerialiser connectionInfoSerialiser) {

        this.sessionTokenSerialiser = sessionTokenSerialiser;
        this.connectionInfoSerialiser = connectionInfoSerialiser;
    }

    @Override
    public void write(OutputStream out, ClientInfo clientInfo) throws IOException {
        // The order here must match readUnchecked.
        sessionTokenSerialiser.write(out, clientInfo.getSessionToken());
        connectionInfoSerialiser.write(out, clientInfo.getConnectionInfo());
        writeStringMap(out, clientInfo.getSessionProperties());
    }

    @Override
    protected ClientInfo readUnchecked(InputStream in) throws IOException {
        SessionToken sessionToken = sessionTokenSerialiser.read(in);
        ConnectionInfo connectionInfo = connectionInfoSerialiser.read(in);
        Map<String, String> sessionProperties = readStringMap(in);
        // The map read here becomes the backing map of the new ClientInfo's unmodifiable view.
        return new ClientInfo(
            sessionToken,
            connectionInfo,
            sessionProperties);
    }
}
