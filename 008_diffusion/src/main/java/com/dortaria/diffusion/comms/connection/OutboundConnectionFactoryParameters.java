package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import net.jcip.annotations.Immutable;

/**
 * Contains parameters which are shared between the factory and the connections it creates.
 */
@Immutable
final class OutboundConnectionFactoryParameters {

    /**
     * Read once per instance in the constructor. When the property is unset, 1000 is used.
     */
    private static final String SERVER_CLOSE_GRACE_PERIOD_PROPERTY =
        "diffusion.client.close.timeout2";

    /**
     * Values shared by the factory and every connection it creates; none is changed after
     * construction.
     */
    private final NetworkContextPool networkContexts;
    private final ExecutionPool inboundThreadPool;
    private final int serverCloseGracePeriod;
    private final int maximumMessageSize;
    private final CascadeDriver cascadeDriver;
    private final ReverseSecondaryConnector reverseSecondaryConnector;

    /**
     * Constructor.
     *
     * @param inboundThreadPool the inbound {@link ExecutionPool}
     * @param networkContexts the {@link NetworkContextPool}
     * @param maximumMessageSize the maximum message size
     * @param cascadeDriver Used to connect with cascading transports
     * @param reverseSecondaryConnector Used to connect the secondary channel for a reverse connection
     */
    OutboundConnectionFactoryParameters(
        final ExecutionPool inboundThreadPool,
        final NetworkContextPool networkContexts,
        final int maximumMessageSize,
        final CascadeDriver cascadeDriver,
        final ReverseSecondaryConnector reverseSecondaryConnector) {

        this.inboundThreadPool = inboundThreadPool;
        this.networkContexts = networkContexts;
        this.maximumMessageSize = maximumMessageSize;
        this.cascadeDriver = cascadeDriver;
        this.reverseSecondaryConnector = reverseSecondaryConnector;
        // The property is read here only. Changing it later has no effect on this instance, but
        // does affect instances built afterwards.
        serverCloseGracePeriod =
            ConfigurationUtils.getIntegerSystemProperty(SERVER_CLOSE_GRACE_PERIOD_PROPERTY, 1000);
    }

    /**
     * Get the {@link NetworkContextPool}.
     *
     * @return the {@link NetworkContextPool}
     */
    public NetworkContextPool getNetworkContexts() {
        return networkContexts;
    }

    /**
     * Get the inbound {@link ExecutionPool}.
     *
     * @return the inbound {@link ExecutionPool}
     */
    public ExecutionPool getInboundThreadPool() {
        return inboundThreadPool;
    }

    /**
     * Get the server close grace period.
     *
     * @return the server close grace period
     */
    public int getServerCloseGracePeriod() {
        // Returns the value fixed at construction, which defaults to 1000.
        return serverCloseGracePeriod;
    }

    /**
     * Get the maximum message size.
     *
     * @return the maximum message size
     */
    public int getMaximumMessageSize() {
        return maximumMessageSize;
    }

    /**
     * Get the {@link CascadeDriver}.
     *
     * @return the {@link CascadeDriver}
     */
    public CascadeDriver getCascadeDriver() {
        // Used by the factory for forward connections, which cascade across a server list.
        return cascadeDriver;
    }

    /**
     * Get the {@link ReverseSecondaryConnector}.
     * <p>
     * Used to connect a reverse secondary channel.
     *
     * @return the {@link ReverseSecondaryConnector}
     */
    public ReverseSecondaryConnector getReverseSecondaryConnector() {
        // Used by the factory for reverse connections, which reuse an existing network channel.
        return reverseSecondaryConnector;
    }

}
