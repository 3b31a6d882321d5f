/*
 * Creates a fixed number of started selectors (set by a system property, default one) and wraps
 * each in a NetworkContext that records no traffic statistics. next() hands the contexts out
 * round-robin, and dispose() stops each selector in turn.
 */
package com.dortaria.diffusion.io.client;

import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.NetworkStatisticsCollector;
import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import org.picocontainer.Disposable;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.Immutable;

/**
 * A {@link NetworkContextPool} for a client. The number of
 * {@link UnifiedSelector}s is read from a system property and defaults to one.
 */
@SuppressWarnings("javadoc")
@Immutable
public final class ClientNetworkContextPool implements NetworkContextPool, Disposable {

    /**
     * Shared by every context in the pool. It discards inbound and outbound byte counts.
     */
    private static final NetworkStatisticsCollector NULL_NETWORK_STATISTICS =
        new NetworkStatisticsCollector() {

            @Override
            public void updateNetworkInbound(int bytesReceived) {
            }

            @Override
            public void updateNetworkOutbound(int bytesSent) {
            }
        };

    private final NetworkContext[] selectors;
    private final AtomicInteger selectorIndex = new AtomicInteger();

    public ClientNetworkContextPool(
        UnifiedSelectorFactory selectorFactory,
        ByteBufferPool bufferPool) {

        int selectorsCount =
            ConfigurationUtils.getIntegerSystemProperty("diffusion.outbound.selectors.count", 1);

        selectors = new NetworkContext[selectorsCount];

        for (int i = 0; i < selectorsCount; ++i) {

            final String name = "ClientSelector Thread_" + i;
            final UnifiedSelector unifiedSelector = selectorFactory.createUnifiedSelector(name);
            unifiedSelector.start();

            selectors[i] = new NetworkContext(unifiedSelector, bufferPool, NULL_NETWORK_STATISTICS);
        }
    }

    @Override
    public NetworkContext next() {
        // The counter wraps to negative after Integer.MAX_VALUE. Masking clears the sign bit so
        // the index stays non-negative. With 3 selectors the first call yields 1 % 3 = 1, so slot
        // 0 is first returned on the third call.
        return selectors[(selectorIndex.incrementAndGet() & Integer.MAX_VALUE) % selectors.length];
    }

    @Override
    public void dispose() {
        // Each stop waits up to 20 seconds in sequence, so disposing three selectors can take up
        // to 60 seconds.
        for (final NetworkContext context : selectors) {
            ((UnifiedSelector) context.getSelector()).stop(20000L);
        }
    }

}
