package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.HTTPDuplexNetworkChannel;

import net.jcip.annotations.Immutable;

/**
 * Results of making a connection.
 */
@Immutable
public final class ConnectionResult {

    private final ConnectionResponse response;
    private final HTTPDuplexNetworkChannel httpDuplexNetworkChannel;

    /**
     * Create connection result.
     *
     * @param response - the connection response (must be successful)
     * @param httpDuplexNetworkChannel - the http network channel
     */
    public static <T> ConnectionResult createConnectionResult(
        ConnectionResponse response,
        HTTPDuplexNetworkChannel httpDuplexNetworkChannel) {
        // This delegates to the private constructor, which rejects unsuccessful responses.
        return new ConnectionResult(response, httpDuplexNetworkChannel);
    }

    private ConnectionResult(
        ConnectionResponse response,
        HTTPDuplexNetworkChannel httpDuplexNetworkChannel) {

        // This guarantees getResponse always returns a successful response. A null response fails
        // here with a NullPointerException. The HTTP duplex channel is not checked.
        if (!response.getCode().isSuccess()) {
            throw new IllegalArgumentException("Response must be successful");
        }

        this.response = response;
        this.httpDuplexNetworkChannel = httpDuplexNetworkChannel;
    }

    /**
     * Get the connection response.
     *
     * @return the response (will be marked as successful)
     */
    public ConnectionResponse getResponse() {
        return response;
    }

    /**
     * Getter for the http connection.
     *
     * @return http duplex network channel used for connection
     */
    public HTTPDuplexNetworkChannel getHttpDuplexNetworkChannel() {
        return httpDuplexNetworkChannel;
    }
}
