/*
 * Holds one connection target, fixed at construction: transport, host, port, security, decoded
 * path and percent-encoded request target. Alongside it sit mutable connection settings (buffer
 * sizes, timeouts, proxy, SSL context, local address, host verification), each with a default.
 * withNewURI builds a new instance for another DiffusionURI and replays these settings through the
 * setters, so the same validation and unset markers apply to the copy. Instances are marked not
 * thread safe, so settings should be configured by one thread before use.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.ProxyConnector;
import com.dortaria.diffusion.configuration.LimitTimeouts;
import com.dortaria.diffusion.http.URIEncoder;

import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.NotThreadSafe;

/**
 * Details about the server to which the client is connecting.
 */
@NotThreadSafe
public final class ServerDetailsImpl implements ServerDetails {

    /**
     * The smallest message size we expect to put through the pipeline.
     */
    public static final int MINIMUM_MESSAGE_SIZE = 8;

    /**
     * The target fields never change; requestTarget is the percent-encoded path, plus a "?query"
     * suffix only when the instance was built from a DiffusionURI that carried one.
     */
    private final SessionAttributes.Transport transport;
    private final boolean secure;
    private final String host;
    private final int port;
    private final String path;
    private final String requestTarget;

    /**
     * A buffer size of -1 means unset, and the getters then report 131072; timeouts start at 2000
     * unless a setter replaces them.
     */
    private int theInputBufferSize = -1;
    private int theOutputBufferSize = -1;
    private ProxyConnector theProxyConnector = null;
    private long theWriteTimeout = 2_000L;
    private SSLContext theSSLContext;
    private SocketAddress theLocalSocketAddress = null;
    private long theConnectionTimeout = 2_000L;
    private boolean isSSLHostVerificationDisabled = false;

    /**
     * Basic Constructor.
     *
     * @param transport the {@link SessionAttributes.Transport}
     * @param host to connect to.
     * @param port to connect to.
     * @param secure whether connection is secure
     * @param path from the connection URI
     *
     * @see com.dortaria.diffusion.api.internal.connection.DiffusionURI#getPath()
     */
    public ServerDetailsImpl(
            SessionAttributes.Transport transport,
            String host,
            int port,
            boolean secure,
            String path) {
        // The public constructor derives the request target by percent-encoding the path, so it
        // never carries a query; a null path throws NullPointerException before encoding.
        this(
                transport,
                host,
                port,
                secure,
                path,
                URIEncoder.percentEncodePath(Objects.requireNonNull(path, "path")));
    }

    /**
     * Private constructor.
     *
     * @param transport the {@link SessionAttributes.Transport}
     * @param host to connect to.
     * @param port to connect to.
     * @param secure whether connection is secure
     * @param path from the connection URI
     * @param requestTarget to send when forming the session
     *
     * @see com.dortaria.diffusion.api.internal.connection.ServerDetails#getPath
     * @see com.dortaria.diffusion.api.internal.connection.ServerDetails#getRequestTarget
     */
    private ServerDetailsImpl(
            SessionAttributes.Transport transport,
            String host,
            int port,
            boolean secure,
            String path,
            String requestTarget) {

        this.transport = transport;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.path = path;
        this.requestTarget = requestTarget;
    }

    @Override
    public int getInputBufferSize() {
        // The setter only ever stores -1 or a value of at least MINIMUM_MESSAGE_SIZE, so this
        // equality check matches the less-than-zero check used for the output size.
        if (theInputBufferSize == -1) {
            return 131072;
        }

        return theInputBufferSize;
    }

    @Override
    public void setInputBufferSize(int inputBufferSize) {
        // Values of at least 8 are stored and negatives reset to the default, but 0 to 7 are
        // ignored: set 4096 then 5 and the size stays 4096; set -3 and 131072 is reported.
        if (inputBufferSize >= MINIMUM_MESSAGE_SIZE) {
            theInputBufferSize = inputBufferSize;
        } else if (inputBufferSize < 0) {
            theInputBufferSize = -1;
        }
    }

    @Override
    public int getOutputBufferSize() {
        if (theOutputBufferSize < 0) {
            return 131072;
        }

        return theOutputBufferSize;
    }

    @Override
    public void setOutputBufferSize(int outputBufferSize) {
        // Same rule as the input size: 0 to 7 leave the previous value in place.
        if (outputBufferSize >= MINIMUM_MESSAGE_SIZE) {
            theOutputBufferSize = outputBufferSize;
        } else {
            if (outputBufferSize < 0) {
                theOutputBufferSize = -1;
            }
        }
    }

    @Override
    public long getWriteTimeout() {
        return theWriteTimeout;
    }

    @Override
    public void setWriteTimeout(long timeout) {
        // The stored value is whatever LimitTimeouts returns for the argument, with the label
        // naming the setting.
        theWriteTimeout = LimitTimeouts.limitTimeout("write timeout", timeout);
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setProxyConnector(ProxyConnector proxyConnector) {
        theProxyConnector = proxyConnector;
    }

    @Override
    public ProxyConnector getProxyConnector() {
        return theProxyConnector;
    }

    @Override
    public SSLContext getSSLContext() throws NoSuchAlgorithmException {
        // A null context falls back to the platform default at call time, which is where
        // NoSuchAlgorithmException can arise.
        return theSSLContext == null ? SSLContext.getDefault() : theSSLContext;
    }

    @Override
    public void setSSLContext(SSLContext context) {
        theSSLContext = context;
    }

    @Override
    public void setConnectionTimeout(long timeout) {
        theConnectionTimeout = LimitTimeouts.limitTimeout("connection timeout", timeout);
    }

    @Override
    public long getConnectionTimeout() {
        return theConnectionTimeout;
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return theLocalSocketAddress;
    }

    @Override
    public void setLocalSocketAddress(SocketAddress localSocketAddress) {
        theLocalSocketAddress = localSocketAddress;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getRequestTarget() {
        return requestTarget;
    }

    @Override
    public SessionAttributes.Transport getTransport() {
        return transport;
    }

    @Override
    public boolean isSecureConnection() {
        return secure;
    }

    @Override
    public boolean isSSLHostVerificationDisabled() {
        return isSSLHostVerificationDisabled;
    }

    @Override
    public void disableSSLHostVerification() {
        isSSLHostVerificationDisabled = true;
    }

    @Override
    public ServerDetails withNewURI(DiffusionURI uri) {
        // The private constructor keeps the URI's request target, query included, instead of
        // re-encoding the path.
        final ServerDetails details =
                new ServerDetailsImpl(
                        uri.getTransport(),
                        uri.getHost(),
                        uri.getPort(),
                        uri.isSecure(),
                        uri.getPath(),
                        uri.getRequestTarget());

        // Raw fields are copied, so an unset buffer size passes -1 and stays unset rather than
        // becoming 131072, and a null SSL context keeps the lazy default lookup.
        details.setInputBufferSize(theInputBufferSize);
        details.setOutputBufferSize(theOutputBufferSize);
        details.setProxyConnector(theProxyConnector);
        details.setWriteTimeout(theWriteTimeout);
        details.setSSLContext(theSSLContext);
        details.setLocalSocketAddress(theLocalSocketAddress);
        details.setConnectionTimeout(theConnectionTimeout);

        // The flag can only be turned on, so it is applied to the copy only when set here.
        if (isSSLHostVerificationDisabled) {
            details.disableSSLHostVerification();
        }

        return details;
    }

    @Override
    public String toString() {
        // The path passed on is the request target with any query removed, still percent-encoded,
        // not the decoded path field.
        return ServerDetailsFactory.getURI(host, port, transport, secure, DiffusionURI.pathOf(requestTarget));
    }
}
