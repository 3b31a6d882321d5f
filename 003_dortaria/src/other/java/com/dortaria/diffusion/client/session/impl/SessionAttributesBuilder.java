/*
 * Mutable builder that is also a SessionAttributes view of its own values, so it can be handed to
 * SessionAttributesImpl, whose constructor reads it through the getters. Both timeouts default to
 * 2000, the two buffer sizes and the maximum message size to 32768, and the local address and SSL
 * context to null; the copy constructor starts from another attributes object instead. Each setter
 * checks its own value and returns this for chaining. build checks the rules that span several
 * fields and produces a snapshot.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.SessionAttributes;

import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.NotThreadSafe;

/**
 * A builder for session attributes.
 *
 */
@NotThreadSafe
final class SessionAttributesBuilder implements SessionAttributes {

    private long theConnectionTimeout = 2000L;

    private long theWriteTimeout = 2000L;

    private int theInputBufferSize = 32768;

    private int theOutputBufferSize = 32768;

    private int theMaximumMessageSize = 32768;

    private SocketAddress theLocalSocketAddress = null;

    private SSLContext theSSLContext = null;

    public SessionAttributesBuilder() {
    }

    /**
     * Copies every value as it is, including a null local address or SSL context, which a later
     * build then handles like a fresh builder.
     */
    public SessionAttributesBuilder(SessionAttributes copyFrom) {
        theConnectionTimeout = copyFrom.getConnectionTimeout();
        theWriteTimeout = copyFrom.getWriteTimeout();
        theInputBufferSize = copyFrom.getInputBufferSize();
        theOutputBufferSize = copyFrom.getOutputBufferSize();
        theMaximumMessageSize = copyFrom.getMaximumMessageSize();
        theLocalSocketAddress = copyFrom.getLocalSocketAddress();
        theSSLContext = copyFrom.getSslContext();
    }

    public SessionAttributesBuilder connectionTimeout(long timeout)
        throws IllegalArgumentException {

        // Rejects zero and negative values; 1 is the smallest accepted timeout.
        if (timeout < 1) {
            throw new IllegalArgumentException("Invalid timeout");
        }
        this.theConnectionTimeout = timeout;
        return this;
    }

    @Override
    public long getConnectionTimeout() {
        return this.theConnectionTimeout;
    }

    public SessionAttributesBuilder inputBufferSize(int size)
        throws IllegalArgumentException {

        // Rejects sizes below 1024. The comparison with the maximum message size happens only in
        // build, so the setters can be called in any order.
        if (size < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }
        this.theInputBufferSize = size;
        return this;
    }

    @Override
    public int getInputBufferSize() {
        return this.theInputBufferSize;
    }

    public SessionAttributesBuilder outputBufferSize(int size)
        throws IllegalArgumentException {

        if (size < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }
        this.theOutputBufferSize = size;
        return this;
    }

    @Override
    public int getOutputBufferSize() {
        return this.theOutputBufferSize;
    }

    /**
     * Not checked, so null is accepted and clears the address.
     */
    public SessionAttributesBuilder localSocketAddress(SocketAddress address) {
        this.theLocalSocketAddress = address;
        return this;
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return theLocalSocketAddress;
    }

    public SessionAttributesBuilder sslContext(SSLContext context)
        throws IllegalArgumentException {

        // Unlike the local address, a null context is refused; leaving it unset makes build use
        // the JVM default.
        if (context == null) { throw new IllegalArgumentException("Null context"); }
        this.theSSLContext = context;
        return this;
    }

    @Override
    public SSLContext getSslContext() {
        return theSSLContext;
    }

    public SessionAttributesBuilder writeTimeout(long timeout)
        throws IllegalArgumentException {

        if (timeout < 1) {
            throw new IllegalArgumentException("Invalid timeout");
        }
        this.theWriteTimeout = timeout;
        return this;
    }

    @Override
    public long getWriteTimeout() {
        return this.theWriteTimeout;
    }

    public SessionAttributesBuilder maximumMessageSize(int size)
        throws IllegalArgumentException {
        if (size < 1024) {
            throw new IllegalArgumentException("Invalid size");
        }
        theMaximumMessageSize = size;
        return this;
    }

    @Override
    public int getMaximumMessageSize() {
        return theMaximumMessageSize;
    }

    @Override
    public String getServerURL() {
        // The builder holds no URL; the URL is passed to build and stored only in the built
        // object.
        return null;
    }

    public SessionAttributes build()
        throws IllegalStateException {
        // Passes an empty URL, which gets past the null check, so the result carries no server
        // address.
        return build("");
    }

    public SessionAttributes build(String serverURL)
        throws IllegalArgumentException, IllegalStateException {

        if (serverURL == null) { throw new IllegalArgumentException("Null url"); }
        // Both buffers must hold a whole maximum-size message. For example,
        // maximumMessageSize(65536) with the default 32768 buffers throws here until both buffers
        // are raised to at least 65536.
        if (theInputBufferSize < theMaximumMessageSize) { throw new IllegalStateException("Input buffer size less than maximum message size"); }
        if (theOutputBufferSize < theMaximumMessageSize) { throw new IllegalStateException("Output buffer size less than maximum message size"); }
        // Replaces a missing context with SSLContext.getDefault() and stores it in the builder, so
        // later builds from this builder reuse that context.
        if (theSSLContext == null) {
            try {
                this.theSSLContext = SSLContext.getDefault();
            }
            catch (NoSuchAlgorithmException ex) {
                throw new IllegalStateException("Unable to get default SSL context", ex);
            }
        }
        // Passes the builder itself as the source; the new object copies the values, so later
        // changes to the builder do not reach it.
        return new SessionAttributesImpl(serverURL, this);
    }
}
