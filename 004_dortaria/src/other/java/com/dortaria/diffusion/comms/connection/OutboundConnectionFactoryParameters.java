package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.message.MessageParser.ServiceMessageInterceptor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import net.jcip.annotations.Immutable;

/**
 * Parameters for an outbound connection.
 */
@Immutable
final class OutboundConnectionFactoryParameters {

    /**
     * Both system property names are read through Integer.getInteger when the four-argument
     * constructor runs.
     */
    private static final String FLUSH_TIMEOUT_PROPERTY = "diffusion.client.close.timeout1";
    private static final String SERVER_CLOSE_GRACE_PERIOD_PROPERTY = "diffusion.client.close.timeout2";

    private final OutboundSelectors outboundReadSelectors;
    private final DirectByteBufferPool inputBufferPool;
    private final ExecutionPool inboundThreadPool;
    private final ServiceMessageInterceptor serviceInterceptor;
    private final int flushTimeout;
    private final int serverCloseGracePeriod;

    /**
     * Constructor.
     *
     * @param inputBufferPool the buffer pool for input
     * @param inboundThreadPool
     * @param serviceInterceptor - the service message interceptor
     * @param outboundReadSelectors
     */
    OutboundConnectionFactoryParameters(
        DirectByteBufferPool inputBufferPool,
        ExecutionPool inboundThreadPool,
        ServiceMessageInterceptor serviceInterceptor,
        OutboundSelectors outboundReadSelectors) {
        // Integer.getInteger falls back to 1000 when a property is unset or not a valid integer.
        // Properties are read per instance, so later changes affect only instances built
        // afterwards.
        this(inputBufferPool, inboundThreadPool, serviceInterceptor, outboundReadSelectors,
            Integer.getInteger(FLUSH_TIMEOUT_PROPERTY, 1000),
            Integer.getInteger(SERVER_CLOSE_GRACE_PERIOD_PROPERTY, 1000));
    }

    /**
     * Constructor.
     *
     * @param inputBufferPool the buffer pool for input
     * @param inboundThreadPool
     * @param serviceInterceptor - the service message interceptor
     * @param outboundReadSelectors
     * @param flushTimeout
     * @param serverCloseGracePeriod
     */
    OutboundConnectionFactoryParameters(
        DirectByteBufferPool inputBufferPool,
        ExecutionPool inboundThreadPool,
        ServiceMessageInterceptor serviceInterceptor,
        OutboundSelectors outboundReadSelectors,
        int flushTimeout,
        int serverCloseGracePeriod) {
        // This constructor takes explicit values and bypasses the system properties. No range
        // check is made, so zero or negative values pass through unchanged.
        this.inputBufferPool = inputBufferPool;
        this.inboundThreadPool = inboundThreadPool;
        this.serviceInterceptor = serviceInterceptor;
        this.outboundReadSelectors = outboundReadSelectors;
        this.flushTimeout = flushTimeout;
        this.serverCloseGracePeriod = serverCloseGracePeriod;
    }

    public OutboundSelectors getOutboundReadSelectors() {
        return outboundReadSelectors;
    }

    public DirectByteBufferPool getInputBufferPool() {
        return inputBufferPool;
    }

    public ExecutionPool getInboundThreadPool() {
        return inboundThreadPool;
    }

    public ServiceMessageInterceptor getServiceInterceptor() {
        return serviceInterceptor;
    }

    /**
     * @return the outbound connection queue flush timeout.
     */
    public int getFlushTimeout() {
        return flushTimeout;
    }

    /**
     * @return the outbound connection server close grace period.
     */
    public int getServerCloseGracePeriod() {
        return serverCloseGracePeriod;
    }
}
