package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import net.jcip.annotations.Immutable;

/**
 * What a network channel needs from its surroundings: the selector that
 * serves it, the pool its buffers come from and the collector of its network
 * statistics.
 */
@Immutable
public final class NetworkContext {

    private final SelectorOperations theSelector;
    private final ByteBufferPool theBufferPool;
    private final NetworkStatisticsCollector theNetworkStatistics;

    /**
     * Constructor.
     *
     * @param selector the selector that serves the channels
     * @param bufferPool the pool of buffers for the channels
     * @param networkStatistics the collector of network statistics
     */
    public NetworkContext(
        SelectorOperations selector,
        ByteBufferPool bufferPool,
        NetworkStatisticsCollector networkStatistics) {
        theSelector = selector;
        theBufferPool = bufferPool;
        theNetworkStatistics = networkStatistics;
    }

    /**
     * @return the selector
     */
    public SelectorOperations getSelector() {
        return theSelector;
    }

    /**
     * @return the buffer pool
     */
    public ByteBufferPool getBufferPool() {
        return theBufferPool;
    }

    /**
     * @return the network statistics collector
     */
    public NetworkStatisticsCollector getNetworkStatistics() {
        return theNetworkStatistics;
    }
}
