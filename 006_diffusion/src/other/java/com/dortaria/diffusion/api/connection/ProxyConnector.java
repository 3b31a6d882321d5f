package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;

import java.nio.channels.SocketChannel;

/**
 * An interface for defining the method of connecting through a proxy server.
 * <p>
 * You can configure your own instance of an object implementing this interface
 * with the @link {@link com.dortaria.diffusion.api.connection.ServerDetails} and is responsible for
 * returning a connected SocketChannel to the Diffusion Server for use of the API.
 *
 */
public interface ProxyConnector {

    /**
     * Return the connected SocketChannel for the connection,
     * <p>
     * The recommended method of doing this is to extract the connected Socket from
     * the channel and then work with the streams to do the necessary handshaking,
     * leaving the Socket in a connected state, for
     * example use Socket get the OutputStream and InputStream rather than
     * Channel.read(ByteBuffer) etc to do the handshaking.  This avoids having
     * to deal with a non-blocking connect in the event that the underlying
     * socket channel isn't configured for blocking.
     * <p>
     * Once you have completed the handshake then be sure to set the channel
     * configuration and any Socket options as requested from
     * serverDetails and then return the SocketChannel.
     *
     * @param serverDetails server Details
     *
     * @return a SocketChannel connected to the Diffusion Server
     *
     * @throws AuthorisationException                 if the authentication has failed
     * @throws APIException                           on error
     */
    public SocketChannel doHandshake(ServerDetails serverDetails) throws AuthorisationException, APIException;
}
