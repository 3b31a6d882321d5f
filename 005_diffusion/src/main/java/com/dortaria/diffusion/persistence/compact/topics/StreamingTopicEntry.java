package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

/**
 * A topic entry that can be used to compact a topic in a streaming manner.
 */
public interface StreamingTopicEntry extends TopicEntry {
    /**
     * Prepare the topic for an update.
     */
    void prepareUpdate(UpdateTopicRecord updateTopicRecord, int recordNumber) throws PersistenceException;

    /**
     * Apply the supplied update to the topic entry and write out the compacted update records.
     *
     * @param updateTopicRecord The record to apply to the topic.
     * @param recordNumber The position of the record within the records being compacted.
     * @param persistenceRecordHandler The target of the compacted records.
     * @throws PersistenceException if the supplied record cannot be applied
     */
    void applyUpdate(UpdateTopicRecord updateTopicRecord, int recordNumber,
                     PersistenceRecordHandler persistenceRecordHandler) throws PersistenceException;
}
