package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Represents a node in the chain of functions required to obtain the value to output from a value received from the topic data source.
 *
 */
public interface ChainNode {

    /**
     * Marks the end of every chain. AbstractTopicViewEvaluationContext compares against it by
     * reference to skip forwarding.
     */
    static final ChainNode TERMINATOR = new ChainTerminator();
    /**
     * Both markers hold zero bytes, so they can be told apart from each other only by reference.
     * Neither must be replaced by an equal copy.
     */
    static final IBytes VALUE_FROM_CURSOR = IBytes.toIBytes(new byte[0]);
    static final IBytes INDEPENDENT_VALUE_FROM_CURSOR = IBytes.toIBytes(new byte[0]);

    /**
     * @return the next node in the chain (may be {@link #TERMINATOR}).
     */
    ChainNode next();

    /**
     * Apply a full update, potentially generating update events.
     *
     * @param context      the context
     * @param viewContext  the view context
     * @param path         the path stack
     * @param oldValue     the old value
     * @param newValue     the new value
     * @param delta        the delta
     */
    void update(TopicViewEvaluationContext context, TopicViewContext viewContext, PathStack path, IBytes oldValue, IBytes newValue, IBytes delta);

    /**
     * Apply a full add, potentially generating add events.
     *
     * @param context      the context
     * @param viewContext  the view context
     * @param path         the path stack
     * @param newValue     the new value
     */
    void add(TopicViewEvaluationContext context, TopicViewContext viewContext, PathStack path, IBytes newValue);

    /**
     * Apply a full remove, potentially generating remove events.
     *
     * @param context      the context
     * @param viewContext  the view context
     * @param path         the path stack
     * @param oldValue     the old value
     */
    void remove(TopicViewEvaluationContext context, TopicViewContext viewContext, PathStack path, IBytes oldValue);

}
