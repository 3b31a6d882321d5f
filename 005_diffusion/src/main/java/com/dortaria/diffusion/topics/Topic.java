package com.dortaria.diffusion.topics;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;

/**
 * An identified topic with metrics checkpointing.
 */
public interface Topic extends IdentifiedTopicNode, BasicTopic {

    /** Marks this topic as removed
     * @return true if this call changed the state, false if the state
     * was already marked as removed
     */
    boolean markRemoved();

    /** Detect if this topic is marked as removed
     * @return true if this topic is marked as removed
     */
    boolean isRemoved();

    /** Called after the topic has been removed from the tree */
    void onRemoved();

    /** Performs a conditional change of the topic state. The new state is
     * set if and only if the current state matches the expected state.
     * It is the responsibility of the caller to ensure that the state is really
     * final before it notifies observers.
     *
     * @param oldState The previous topic state
     * @param newState The new topic state
     * @return true if the state change was performed
     */
    boolean casState(TopicState oldState, TopicState newState);

    /** Performs the topic state change, but only if the topic state matches the expected state
     * @throws IllegalStateException if the topic state does not match the expected value
     */
    void assertAndSetState(TopicState expectedState, TopicState newState)
            throws IllegalStateException;

    /** Initialise the topic metrics for the topic. This operation can only be performed once for a given topic
     * @param metrics The metrics checkpointer
     */
    void initialiseTopicMetrics(TopicMetrics metrics);

    /** Replace the topic metrics checkpointer for this topic. The topic must have an initialised metrics
     * checkpointer, and the new checkpointer must be for the same topic type
     *
     * @param metrics The new topic metrics checkpointer
     */
    void replaceTopicMetrics(TopicMetrics metrics);

    /** Retrieve the current topic metrics checkpointer
     * @return the current checkpointer
     */
    TopicMetrics getTopicMetrics();

    /** Mark this topic as a potential session topic path (i.e. the topic can have sessions on it
     * or beyond this node in the tree).
     */
    void setIsPotentialSessionPath(boolean isPotentialSessionPath);

    /**
     * Retrieve information about the topic size.
     * @return topic size information
     */
    FetchTopicSizeInfo getSizeInfo();

}
