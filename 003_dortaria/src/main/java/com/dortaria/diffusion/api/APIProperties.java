package com.dortaria.diffusion.api;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.properties.InternalProperties;

/**
 * <i>(Internal API)</i> Utility and definition class for API client properties.
 */
public final class APIProperties {
    /** Property - UTF-8 */
    public static final String UTF8 = "UTF-8";

    /** Property - Maximum number of acceptors that can be specified */
    private static final int MAXIMUM_NUMBER_OF_ACCEPTORS = 1000;

    /** Property - Number of acceptors */
    private static int theNumberOfAcceptors = 1;

    /**
     * Property - Size of inbound thread pool queue. Default is -1, in which
     * case 20 is used.
     */
    private static int theInboundThreadPoolQueueSize = -1;

    /**
     * Restricted constructor
     */
    private APIProperties() {
    }

    /**
     * <i>(Internal API)</i> Get maximum size of protocol message that will be
     * exchanged between this API client and the connected Diffusion server.
     *
     * @return The maximum message size in bytes.
     */
    public static int getMaximumMessageSize() {
        // The limit is held by the running DiffusionVM instance, and this class keeps no copy of
        // it.
        return DiffusionVM.INSTANCE.getMaximumMessageSize();
    }

    /**
     * <i>(Internal API)</i> Get the release version of the Diffusion product.
     *
     * @return The release version as a string.
     */
    public static String getProductVersion() {
        return InternalProperties.getReleaseString();
    }

    /**
     * <i>(Internal API)</i> Get the Diffusion protocol version number.
     *
     * @return The protocol version number of the Diffusion product.
     */
    public static int getProtocolVersion() {
        // Fixed at 4 here. Unlike the product version, it is not read from any property.
        return 4;
    }

    /**
     * Get the number of acceptors. The number of acceptors is used to calculate
     * the size of the background acceptor thread-pool.
     *
     * @return Number of acceptors. This is initially 1.
     */
    public static int getNumberOfAcceptors() {
        return theNumberOfAcceptors;
    }

    /**
     * Set the number of acceptors. The number of acceptors is used to calculate
     * the size of the background acceptor thread-pool.
     *
     * @param newValue
     *           New value; must be more than 0 and not more than 1000.
     *
     * @throws PropertyException
     *            if an invalid value is given.
     */
    public static void setNumberOfAcceptors(int newValue)
        throws PropertyException {
        // The accepted range is 1 to 1000 inclusive. Zero and negatives fail here, and 1001 and
        // above fail below.
        if (newValue < 1) {
            throw new PropertyException(
                "Number of acceptors must be positive");
        }
        if (newValue > MAXIMUM_NUMBER_OF_ACCEPTORS) {
            throw new PropertyException(
                "Number of acceptors may not be greater than "
                    + MAXIMUM_NUMBER_OF_ACCEPTORS);
        }

        theNumberOfAcceptors = newValue;
    }

    /**
     * Overrides the default value for the Inbound Thread Pool Queue Size used
     * by a diffusion subscriber client.
     *
     * @param poolQueueSize
     *           the queue size; must not be negative
     * @throws PropertyException
     *           if a negative value is given
     */
    public static void setInboundThreadPoolQueueSize(final int poolQueueSize)
        throws PropertyException {
        // Zero passes this check, and the getter then returns it as 0, not 20.
        if (poolQueueSize < 0) {
            throw new PropertyException("Invalid inbound thread pool queue size "
                + poolQueueSize);
        }

        theInboundThreadPoolQueueSize = poolQueueSize;
    }

    /**
     * Get the Inbound Thread Pool Queue Size property set for this diffusion
     * subscriber connection.
     *
     * @return the inbound thread pool's queue size (20 if it has not been set).
     */
    public static int getInboundThreadPoolQueueSize() {
        // Only the initial -1 can be negative, since the setter rejects negatives. Once any value
        // has been set, the default of 20 cannot be restored.
        if (theInboundThreadPoolQueueSize < 0) {
            return 20;
        }

        return theInboundThreadPoolQueueSize;
    }
}
