package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.flowcontrol.FlowMeasurement;
import com.dortaria.diffusion.flowcontrol.PendingOperations;
import com.dortaria.diffusion.flowcontrol.PressureCalculator;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueueNumbers;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link FlowMeasurement} for a multiplexer.
 *
 */
@ThreadSafe
public class MultiplexerFlowMeasurement implements FlowMeasurement {

    private final MessageChannelMultiplexerClient client;
    private final PendingOperations pendingOperations;

    /**
     * Constructor.
     *
     * @param client {@link MessageChannelMultiplexerClient}.
     * @param pendingOperations {@link PendingOperations}
     */
    public MultiplexerFlowMeasurement(MessageChannelMultiplexerClient client, PendingOperations pendingOperations) {
        this.client = client;
        this.pendingOperations = pendingOperations;
    }

    @Override
    public double toPressure(PressureCalculator pressureCalculator) {
        // Numbers are read afresh on each call, so pressure tracks the live queue.
        OutboundMessageQueueNumbers mq = client.getMessageQueueNumbers();

        // Pending operations count as queued messages against the queue maximum, e.g. 80 queued
        // plus 20 pending gives 100 against a maximum of 200.
        return pressureCalculator.toPressure(mq.size() + pendingOperations.getCount(), mq.getMaximumSize());
    }

    @Override
    public String toString() {
        OutboundMessageQueueNumbers mq = client.getMessageQueueNumbers();

        return String.format(
            "%s, pending=%d, queue=%d, queue peak=%d, max=%d",
            client,
            pendingOperations.getCount(),
            mq.size(),
            mq.getLargestSize(),
            mq.getMaximumSize());
    }

}
