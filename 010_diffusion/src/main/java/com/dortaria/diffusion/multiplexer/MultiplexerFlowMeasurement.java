/*
 * Turns a multiplexer client's backlog into a flow-control pressure value. Queued messages plus
 * pending operations are weighed against the queue's maximum size by the supplied calculator. The
 * string form shows the same figures plus the queue's peak size, for diagnostics.
 */
package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.flowcontrol.FlowMeasurement;
import com.dortaria.diffusion.flowcontrol.PressureCalculator;
import com.dortaria.diffusion.queues.OutboundMessageQueue;

/**
 * {@link FlowMeasurement} implementation for reporting the load of a
 * {@link MessagingMultiplexerClient}.
 */
public class MultiplexerFlowMeasurement implements FlowMeasurement {

    private final MessagingMultiplexerClient client;

    /**
     * Constructor.
     *
     * @param client
     *            The {@link MessagingMultiplexerClient} to measure
     */
    public MultiplexerFlowMeasurement(final MessagingMultiplexerClient client) {
        this.client = client;
    }

    @Override
    public double toPressure(final PressureCalculator calculator) {
        final OutboundMessageQueue mq = client.getMessageQueue();
        // Pending operations count against the same limit as queued messages. For example, 90
        // queued plus 20 pending with a maximum of 100 hands the calculator 110 against 100.
        return calculator.toPressure(mq.size() + client.getPendingOperations(), mq.getMaximumSize());
    }

    @Override
    public String toString() {
        final OutboundMessageQueue mq = client.getMessageQueue();
        return String.format("%s, pending=%d, queue=%d, queue peak=%d, max=%d",
            client, client.getPendingOperations(), mq.size(), mq.getLargestSize(), mq.getMaximumSize());
    }
}
