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

    private final OutboundMessageQueueNumbers messageQueue;
    private final PendingOperations pendingOperations;

    /**
     * Constructor.
     *
     * @param messageQueue the numbers of the multiplexer client's message queue.
     * @param pendingOperations {@link PendingOperations}
     */
    public MultiplexerFlowMeasurement(OutboundMessageQueueNumbers messageQueue, PendingOperations pendingOperations) {
        this.messageQueue = messageQueue;
        this.pendingOperations = pendingOperations;
    }

    @Override
    public double toPressure(PressureCalculator pressureCalculator) {
        // Numbers are read afresh on each call, so pressure tracks the live queue.
        // Pending operations count as queued messages against the queue maximum, e.g. 80 queued
        // plus 20 pending gives 100 against a maximum of 200.
        return pressureCalculator.toPressure(messageQueue.size() + pendingOperations.getCount(), messageQueue.getMaximumSize());
    }

    @Override
    public String toString() {
        return String.format(
            "%s, pending=%d, queue=%d, queue peak=%d, max=%d",
            messageQueue,
            pendingOperations.getCount(),
            messageQueue.size(),
            messageQueue.getLargestSize(),
            messageQueue.getMaximumSize());
    }

}
