package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;

/**
 * Interface to a topic entry in the topic tree.
 *
 */
public interface TopicEntry {

    /**
     * Mark the topic as not in use.
     */
    void markRemoved();

    /**
     * Check whether the topic is in use.
     *
     * @return True if the topic is not in use
     */
    boolean isRemoved();

    /**
     * Return the topic path for this topic.
     *
     * @return The topic path
     */
    String getPath();

    /**
     * The add record for this topic.
     *
     * @return The add topic record.
     */
    AddTopicRecord getAddRecord();

    /**
     * The specification for this topic.
     *
     * @return The specification originally used to add the topic.
     */
    TopicSpecification getSpecification();

    /**
     * Remaps this entry to the add record provided.
     *
     * @param record the add topic record to remap.
     *
     * @throws PersistenceException if there is a problem remapping the record.
     */
    void remap(AddTopicRecord record) throws PersistenceException;

}
