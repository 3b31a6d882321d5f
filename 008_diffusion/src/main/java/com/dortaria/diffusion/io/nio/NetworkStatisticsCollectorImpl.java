package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.metrics.NetworkMetricsMXBean;

import java.util.concurrent.atomic.LongAdder;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link NetworkStatisticsCollector} that totals the bytes all the server's
 * network channels read and write. The totals are published through
 * {@link NetworkMetricsMXBean}.
 */
@ThreadSafe
public final class NetworkStatisticsCollectorImpl
    implements NetworkStatisticsCollector, NetworkMetricsMXBean {

    private final LongAdder theInboundBytes = new LongAdder();
    private final LongAdder theOutboundBytes = new LongAdder();

    @Override
    public void updateNetworkInbound(int bytesReceived) {
        theInboundBytes.add(bytesReceived);
    }

    @Override
    public void updateNetworkOutbound(int bytesSent) {
        theOutboundBytes.add(bytesSent);
    }

    @Override
    public long getInboundBytes() {
        return theInboundBytes.sum();
    }

    @Override
    public long getOutboundBytes() {
        return theOutboundBytes.sum();
    }
}
