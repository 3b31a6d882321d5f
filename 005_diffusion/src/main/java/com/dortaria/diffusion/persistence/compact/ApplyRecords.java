package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;

/**
 * A base class to manage all records except those that add and update topics.
 *
 */
abstract class ApplyRecords implements PersistenceRecordsIterator.PersistenceRecordVisitor {
    /**
     * Shared with the subclass, so every record type changes the same state.
     */
    private final CompactionTopics<?> compactionTopics;

    /**
     * Constructor.
     *
     * @param compaction the data structure to use.
     */
    ApplyRecords(CompactionTopics<?> compaction) {
        this.compactionTopics = compaction;
    }

    /**
     * Handled the same way for every subclass. A later record for an equal specification replaces
     * the earlier one.
     */
    @Override
    public final void topicSpecification(TopicSpecificationRecord record, int recordNumber) {
        compactionTopics.putSpecification(record);
    }

    /**
     * An unknown key is logged by CompactionTopics.remove, not thrown.
     */
    @Override
    public void removeTopic(RemoveTopicRecord record, int recordNumber) {
        compactionTopics.remove(record.getKey());
    }
}
