package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.ProxyConnector;

import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Details about the server to which the client is connecting.
 */
public interface ServerDetails {

    /**
     * ServerDetailsImpl ignores sizes from 0 to 7 and treats a negative size as unset.
     */
    void setOutputBufferSize(int outputBufferSize);

    int getOutputBufferSize();

    void setInputBufferSize(int inputBufferSize);

    int getInputBufferSize();

    void setConnectionTimeout(long timeout);

    long getConnectionTimeout();

    void setWriteTimeout(long timeout);

    long getWriteTimeout();

    /**
     * DiffusionURI.of copies the host, port, transport, security, path and request target from
     * these getters.
     */
    String getHost();

    int getPort();

    void setProxyConnector(ProxyConnector proxyConnector);

    ProxyConnector getProxyConnector();

    /**
     * Declared to throw because ServerDetailsImpl falls back to SSLContext.getDefault when no
     * context is set.
     */
    SSLContext getSSLContext() throws NoSuchAlgorithmException;

    void setSSLContext(SSLContext context);

    /**
     * This becomes the security of a DiffusionURI built by DiffusionURI.of.
     */
    boolean isSecureConnection();

    /**
     * Get the socket address that specifies the local port to bind to for
     * network I/O.
     *
     * @return           the local socket address or null if not set.
     */
    SocketAddress getLocalSocketAddress();

    /**
     * Set the socket address that specifies the local port to bind to for
     * network I/O.
     *
     * @param localSocketAddress the local socket address.
     */
    void setLocalSocketAddress(SocketAddress localSocketAddress);

    /**
     * Returns the canonical path portion of the connection URI.
     *
     * @return the path
     * @see com.dortaria.diffusion.api.internal.connection.ServerDetails#getRequestTarget
     * @see com.dortaria.diffusion.api.internal.connection.DiffusionURI#getPath
     */
    String getPath();

    /**
     * Returns the percent-encoded path, and optional percent-encoded query, to
     * send in a request when this connection URI is used to form a connection.
     * The {@code requestTarget} never includes a fragment.
     *
     * @return the request target, or {@code null} if no request is going to be
     * made with this instance
     * @see com.dortaria.diffusion.api.internal.connection.ServerDetails#getPath
     * @see com.dortaria.diffusion.api.internal.connection.DiffusionURI#getRequestTarget
     */
    String getRequestTarget();

    /**
     * Get the transport.
     *
     * @return the transport.
     */
    SessionAttributes.Transport getTransport();

    /**
     * Get whether SSL host name verification is disabled.
     *
     * @return the result
     */
    boolean isSSLHostVerificationDisabled();

    /**
     * Disables SSL host name verification.
     */
    void disableSSLHostVerification();

    /**
     * Creates a new {@code ServerDetails} with the details from the given
     * {@link DiffusionURI}, and the settings from this instance.
     *
     * @param uri value to use for host, port, security, and the request target
     *        of a new {@code ServerDetails}
     * @return the new server details
     */
    ServerDetails withNewURI(DiffusionURI uri);
}
