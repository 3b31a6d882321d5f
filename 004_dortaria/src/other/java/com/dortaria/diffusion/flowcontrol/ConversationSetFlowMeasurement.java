package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.conversation.ConversationSet;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link FlowMeasurement} where the pressure is determined by the
 * size of a {@link ConversationSet}.
 */
@ThreadSafe
public final class ConversationSetFlowMeasurement implements FlowMeasurement {

    /**
     * Per-thread flag starting as false, so suppressing on one thread never changes what other
     * threads measure.
     */
    private static final ThreadLocal<Boolean> SUPPRESSED = new ThreadLocal<Boolean>() {

        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Volatile so a set swapped in by setConversationSetToMeasure is seen by measuring threads
     * without locking.
     */
    private volatile ConversationSet conversations;
    private final int maximumSize;

    /**
     * Constructor.
     *
     * @param conversations  The {@link ConversationSet} being measured.
     * @param maximumSize    The configured maximum size.
     */
    public ConversationSetFlowMeasurement(ConversationSet conversations, int maximumSize) {
        this.conversations = conversations;
        this.maximumSize = maximumSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double toPressure(PressureCalculator calculator) {
        // While suppressed on this thread, pressure is zero, so a caller deriving a delay from it
        // waits nothing.
        if (SUPPRESSED.get()) {
            return 0;
        }

        return calculator.toPressure(conversations.size(), maximumSize);
    }

    /**
     * Sets the {@link ConversationSet} to be measured.
     *
     * @param conversationsToMeasure The {@link ConversationSet} to be
     * measured
     */
    public void setConversationSetToMeasure(ConversationSet conversationsToMeasure) {
        this.conversations = conversationsToMeasure;
    }

    /**
     * Suppresses this {@link FlowMeasurement} for the current thread.
     */
    public static void disableForThread() {
        SUPPRESSED.set(true);
    }

    /**
     * Enables back the measurement after suppression.
     *
     * @see #disableForThread()
     */
    public static void enableForThread() {
        SUPPRESSED.set(false);
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Read the volatile field once so the printed set and its size come from the same instance
        // even if it is swapped concurrently.
        final ConversationSet currentConversations = conversations;
        return String.format("%s, size=%d, max=%d",
            currentConversations,
            currentConversations.size(),
            maximumSize);
    }
}
