package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.topic.TopicServices;

/**
 * Rebuilds topics from a record stream. Restorers come from PersistenceRestorerFactory, one per
 * operation type.
 */
public interface PersistenceRestorer {
    /**
     * Restores records encountered in given records iterator
     * using given topic services.  When complete store must be equal
     * to current store of given persistence records iterator
     *
     * @param topicServices topic services to be used for restoring
     *
     * @param records records to be restored.
     *
     * @throws PersistenceException thrown when persistence records iterator
     *      fails to read topic states from the persistence store.
     */
    void restore(TopicServices topicServices, PersistenceRecordsIterator records) throws PersistenceException;
}
