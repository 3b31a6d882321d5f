package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import net.jcip.annotations.ThreadSafe;

/**
 * A flow control measure that measures the load of a {@link ConversationSet}.
 *
 * @see SleepingFlowControlBuilder#with(FlowMeasurement)
 */
@ThreadSafe
public final class ConversationSetFlowMeasurement implements FlowMeasurement {
    /**
     * The flag is per thread and starts false on every thread, so measuring is on unless a thread
     * turns it off.
     */
    private static final FastThreadLocal<Boolean> SUPPRESSED = FastThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Volatile so that a set swapped in by setConversationSetToMeasure is seen by threads
     * calculating pressure, without locking.
     */
    private volatile ConversationSet conversations;
    private final int maximumSize;

    /**
     * Create a conversation set flow measurement.
     *
     * @param conversations the conversations.
     * @param maximumSize the maximum size of the measured set.
     */
    public ConversationSetFlowMeasurement(ConversationSet conversations, int maximumSize) {
        this.conversations = conversations;
        this.maximumSize = maximumSize;
    }

    @Override
    public double toPressure(PressureCalculator calculator) {
        // While this thread is disabled, it reports zero pressure whatever the set size is.
        if (SUPPRESSED.get()) {
            return 0;
        }
        return calculator.toPressure(conversations.estimatedSize(), maximumSize);
    }

    /**
     * Set the conversation set to measure.
     *
     * @param conversationsToMeasure the conversation set to measure.
     */
    public void setConversationSetToMeasure(ConversationSet conversationsToMeasure) {
        this.conversations = conversationsToMeasure;
    }

    /**
     * Disable the conversation set flow control for the current thread only.
     */
    public static void disableForThread() {
        // Stays set on this thread until enableForThread is called on the same thread.
        SUPPRESSED.set(Boolean.TRUE);
    }

    /**
     * Enable the conversation set flow control for the current thread.
     */
    public static void enableForThread() {
        SUPPRESSED.set(Boolean.FALSE);
    }

    @Override
    public String toString() {
        // Read once, so the set printed and the size printed come from the same set even if it is
        // replaced at the same time.
        ConversationSet currentConversations = conversations;
        return String.format("%s, size=%d, max=%d",
            currentConversations,
            currentConversations.estimatedSize(),
            maximumSize);
    }
}
