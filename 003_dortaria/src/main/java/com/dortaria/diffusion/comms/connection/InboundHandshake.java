package com.dortaria.diffusion.comms.connection;

/**
 * Defines operations to complete the handshake of an inbound connection.
 */
public interface InboundHandshake
{

    /**
     * Writes a connected response to the client.
     *
     * @param isReconnect the client is reunited with an existing client record (OK response only)
     * @param data optional data to be returned with the connection response
     * @throws ConnectionException if an error occurs whilst trying to write the response
     */
    void writeConnectedResponse( boolean isReconnect, String... data ) throws ConnectionException;

    /**
     * Writes a connection failed response to the client.
     *
     * @param responseCode the code to include with the response
     */
    void writeConnectFailedResponse( byte responseCode );

}
