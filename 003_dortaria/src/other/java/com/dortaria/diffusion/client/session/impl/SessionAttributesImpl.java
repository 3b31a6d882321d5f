/*
 * Snapshot of session attributes. The constructor copies each value once from any
 * SessionAttributes source and pairs them with a server URL given separately; the getters return
 * those stored values. The fields are final, so nothing changes after construction, though the
 * local address and SSL context are shared references rather than copies.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.SessionAttributes;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

/**
 * {@link SessionAttributes} implementation.
 *
 */
@Immutable
public final class SessionAttributesImpl implements SessionAttributes {

    private final String theServerURL;

    private final long theConnectionTimeout;

    private final long theWriteTimeout;

    private final int theInputBufferSize;

    private final int theOutputBufferSize;

    private final int theMaximumMessageSize;

    private final SocketAddress theLocalSocketAddress;

    private final SSLContext theSSLContext;

    public SessionAttributesImpl (
        String serverURL,
        SessionAttributes attributes) {

        // Takes the URL from the argument, not from attributes.getServerURL(), so a builder can be
        // the source even though its getter returns null.
        this.theServerURL = serverURL;
        this.theConnectionTimeout = attributes.getConnectionTimeout();
        this.theWriteTimeout = attributes.getWriteTimeout();
        this.theInputBufferSize = attributes.getInputBufferSize();
        this.theOutputBufferSize = attributes.getOutputBufferSize();
        this.theMaximumMessageSize = attributes.getMaximumMessageSize();
        this.theLocalSocketAddress = attributes.getLocalSocketAddress();
        this.theSSLContext = attributes.getSslContext();
    }

    @Override
    public String getServerURL() {
        return theServerURL;
    }

    @Override
    public long getConnectionTimeout() {
        return theConnectionTimeout;
    }

    @Override
    public int getInputBufferSize() {
        return theInputBufferSize;
    }

    @Override
    public int getOutputBufferSize() {
        return theOutputBufferSize;
    }

    @Override
    public long getWriteTimeout() {
        return theWriteTimeout;
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return theLocalSocketAddress;
    }

    @Override
    public SSLContext getSslContext() {
        return theSSLContext;
    }

    @Override
    public int getMaximumMessageSize() {
        return theMaximumMessageSize;
    }
}
