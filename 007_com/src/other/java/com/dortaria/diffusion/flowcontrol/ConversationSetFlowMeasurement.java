package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java8.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

/**
 * A concrete {@link FlowMeasurement} that measures the size of a {@link ConversationSet}.
 *
 */
@ThreadSafe
public final class ConversationSetFlowMeasurement implements FlowMeasurement {
    /**
     * A thread local boolean value indicating whether or not the current thread should suppress this
     * {@link FlowMeasurement}.
     */
    private static final FastThreadLocal<Boolean> SUPPRESSED =
        FastThreadLocal.withInitial((Supplier<Boolean>) () -> Boolean.FALSE);

    /**
     * The {@link ConversationSet} to measure. May be replaced after construction.
     */
    private volatile ConversationSet conversations;
    /**
     * The maximum size of the {@link ConversationSet}.
     */
    private final int maximumSize;

    /**
     * Constructor.
     *
     * @param conversations the {@link ConversationSet} to measure.
     * @param maximumSize   the maximum size of the {@link ConversationSet}.
     */
    public ConversationSetFlowMeasurement(ConversationSet conversations, int maximumSize) {
        this.conversations = conversations;
        this.maximumSize = maximumSize;
    }

    /**
     * When this thread is suppressed, pressure is 0.0 and the conversation set is never read.
     * Otherwise the volatile field is read once per call, so a concurrent replacement is seen
     * either wholly or not at all.
     */
    @Override
    public double toPressure(PressureCalculator calculator) {
        // The maximum size is handed to the calculator as given; no range check is made here.
        return SUPPRESSED.get() ? 0.0 : calculator.toPressure(conversations.estimatedSize(), maximumSize);
    }

    /**
     * Set the {@link ConversationSet} to measure.
     *
     * @param conversationsToMeasure the {@link ConversationSet} to measure.
     */
    public void setConversationSetToMeasure(ConversationSet conversationsToMeasure) {
        this.conversations = conversationsToMeasure;
    }

    /**
     * Suppress use of this {@link FlowMeasurement} for the current thread.
     */
    public static void disableForThread() {
        // The flag stays set on this thread, even a pooled one, until enableForThread is called on
        // the same thread. Other threads are not affected.
        SUPPRESSED.set(Boolean.TRUE);
    }

    /**
     * Enable use of this {@link FlowMeasurement} for the current thread.
     */
    public static void enableForThread() {
        SUPPRESSED.set(Boolean.FALSE);
    }

    @Override
    public String toString() {
        // Read the volatile field once, so the printed set and its size come from the same
        // instance even if the set is replaced concurrently.
        ConversationSet currentConversations = conversations;
        return String.format("%s, size=%d, max=%d", currentConversations, currentConversations.estimatedSize(), maximumSize);
    }
}
