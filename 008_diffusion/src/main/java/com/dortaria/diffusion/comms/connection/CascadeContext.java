package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Cascade context.
 * <p>
 * This is the state that drives each cascade attempt, following protocol downgrades and redirections. This is not
 * thread safe.
 */
@NotThreadSafe
public final class CascadeContext {

    /**
     * The name of a system property contains the number of redirects before failure.
     */
    public static final String REDIRECT_LIMIT_PROPERTY = "diffusion.redirect.limit";

    /**
     * The maximum number of redirects.
     */
    private static final int REDIRECT_LIMIT = ConfigurationUtils.getIntegerSystemProperty(REDIRECT_LIMIT_PROPERTY, 5);

    /**
     * Cascade driver context.
     */
    private final CascadeDriverContext theCascadeDriverContext;

    /**
     * Handshake adapter.
     */
    private final HandshakeAdapter theHandshakeAdapter;

    /**
     * Initial buffer passed in, should be empty.
     */
    private final ByteBuffer theInitialBuffer;

    /**
     * The Network context.
     */
    private final NetworkContext theNetworkContext;

    /**
     * Connection request.
     */
    private final ConnectOrReconnectRequest theConnectRequest;

    /**
     * Maximum message size.
     */
    private final int theMaximumMessageSize;

    /**
     * Server details provided as we follow redirects.
     */
    private ServerDetails theServerDetails = null;

    /**
     * Network channel.
     */
    private NetworkChannel theChannel = null;

    /**
     * Connection Response from the handshake.
     */
    private ConnectionResponse theConnectionResponse = null;

    /**
     * Set of redirect URIs.
     */
    private Set<DiffusionURI> theRedirections;

    /**
     * Constructor.
     */
    CascadeContext(
        final CascadeDriverContext cascadeDriverContext,
        final HandshakeAdapter handshakeAdapter,
        final ByteBuffer initialBuffer,
        final NetworkContext networkContext,
        final ConnectOrReconnectRequest request,
        final int maximumMessageSize) {
        theCascadeDriverContext = cascadeDriverContext;
        theHandshakeAdapter = handshakeAdapter;
        theInitialBuffer = initialBuffer;
        theNetworkContext = networkContext;
        theConnectRequest = request;
        theMaximumMessageSize = maximumMessageSize;
    }

    /*
     * Configure the context with server details and open a new channel.
     */
    void setServerDetails(final ServerDetails serverDetails) throws ConnectionException {
        // Resets all per-attempt state: the old channel is closed, the previous response is
        // dropped and redirect tracking starts empty. If opening the new channel fails, the buffer
        // is cleared so no partial data is carried into a later attempt.
        theServerDetails = serverDetails;
        closeChannel();
        theConnectionResponse = null;
        theRedirections = new HashSet<>();
        try {
            newChannel();
        } catch (ConnectionException ex) {
            clearBuffer();
            throw ex;
        }
    }

    /**
     * Handshakes the connection with the server. During this process, it
     * follows downgrade and redirect responses.
     *
     * @return the result of the handshake.
     * @throws IOException if the handshake fails.
     */
    ConnectionHandshakeResult handleConnection() throws IOException {
        // On any failure the buffer is cleared and the channel closed, so the caller never
        // receives a half-open connection. The original exception is rethrown.
        try {
            performHandshake();
        } catch (Exception ex) {
            clearBuffer();
            closeChannel();
            throw ex;
        }
        // Redirects may have replaced theServerDetails, so the result reflects the server finally
        // reached.
        final ServerDetails actualServerDetails = theServerDetails;
        return new ConnectionHandshakeResult(
            theChannel,
            theInitialBuffer,
            theConnectionResponse,
            actualServerDetails,
            theCascadeDriverContext.getMessageChannelFactory(actualServerDetails.getTransport()));
    }

    /*
     * Configure a new channel.
     */
    private void newChannel() throws ConnectionException {
        theChannel =
            theCascadeDriverContext.createChannel(
                theServerDetails,
                theInitialBuffer,
                theNetworkContext);
    }

    /*
     * Create a handshake and perform the initial handshaking.
     */
    private void performHandshake() throws IOException {
        final OutboundHandshake handshake =
            theCascadeDriverContext.createOutboundHandshake(theServerDetails, theMaximumMessageSize);
        // Downgrade is checked before redirect, so a retried handshake at the lower version can
        // still end in a redirect.
        performHandshake(handshake, theConnectRequest);
        /* If we tried to downgrade. */
        if (theConnectionResponse.getCode() == ResponseCode.DOWNGRADE) {
            downgrade(handshake);
        }
        if (theConnectionResponse.getCode() == ResponseCode.REDIRECT) {
            // Recurses through performHandshake. A redirect chain is bounded by REDIRECT_LIMIT and
            // by the duplicate check.
            redirect();
        }
    }

    /*
     * Handshake with connection request.
     */
    private void performHandshake(final OutboundHandshake handshake, final ConnectOrReconnectRequest request)
        throws IOException {
        theConnectionResponse =
            theHandshakeAdapter.performHandshake(
                theInitialBuffer,
                theChannel,
                handshake,
                request);
    }

    /*
     * Clear the initial buffer.
     */
    private void clearBuffer() {
        theInitialBuffer.clear();
    }

    /*
     * Close current channel.
     */
    private void closeChannel() {
        if (theChannel != null) {
            theChannel.close();
            theChannel = null;
        }
    }

    /*
     * Perform redirect.
     */
    private void redirect() throws IOException {
        closeChannel();
        clearBuffer();
        final DiffusionURI uri = theConnectionResponse.getRedirectURI();
        // A secure connection may only be redirected to a secure URI.
        if (theServerDetails.isSecureConnection() && !uri.isSecure()) {
            throw new SessionEstablishmentException("Attempt to redirect a secure connection to an insecure "
                + "connection.");
        }
        // On the first redirect the starting URI is seeded, so a redirect back to it counts as a
        // duplicate.
        if (theRedirections.isEmpty()) {
            theRedirections.add(DiffusionURI.of(theServerDetails));
        }
        // Checked before the new URI is added. With the default limit of 5, the set holds 6
        // entries at the sixth redirect, which fails, so at most 5 redirects are followed.
        if (theRedirections.size() > REDIRECT_LIMIT) {
            throw new SessionEstablishmentException(
                "The number of redirections has exceeded the limit of " + REDIRECT_LIMIT);
        }
        // Set.add returns false for a URI already visited, which stops redirect loops.
        if (!theRedirections.add(uri)) {
            throw new SessionEstablishmentException("Redirect url " + uri + " duplicate");
        }

        theServerDetails = theServerDetails.withNewURI(uri);
        newChannel();
        performHandshake();
    }

    /*
     * Perform down-grade.
     */
    private void downgrade(final OutboundHandshake handshake) throws IOException {
        // The old channel is closed and the buffer cleared before reconnecting, so no bytes from
        // the refused handshake remain.
        closeChannel();
        clearBuffer();
        newChannel();
        // Retries with the same handshake object on a fresh channel, using the protocol version
        // the server answered with.
        performHandshake(handshake, theConnectRequest.withProtocolVersion(theConnectionResponse.getProtocolVersion()));
        /* If we have downgraded and got a downgrade response, then game over. */
        if (theConnectionResponse.getCode() == ResponseCode.DOWNGRADE) {
            closeChannel();
            throw new SessionEstablishmentException("Connection downgrade failed.");
        }
    }
}
