/*
 * A topic entry for topics that keep no state. It can be used in both the in-memory and the
 * streaming compaction paths. It holds only the add record and specification from its base class,
 * and all three of its update methods reject the update with a PersistenceException naming both
 * the update and the topic. In the streaming compacter that exception arises in the first pass,
 * from prepareUpdate, and aborts the compaction.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

/**
 * Topic entry for stateless topics. Any update applied to it is rejected.
 */
@NotThreadSafe
final class StatelessTopicEntry extends AbstractTopicEntry implements InMemoryTopicEntry, StreamingTopicEntry {
    StatelessTopicEntry(AddTopicRecord topicRecord, InternalTopicSpecification<?> topicSpecification)
        throws PersistenceException {
        super(topicRecord, topicSpecification);
    }

    @Override
    public void applyUpdate(UpdateTopicRecord record, int recordNumber, PersistenceRecordHandler handler)
        throws PersistenceException {
        // The message calls getAddRecord, which would throw IllegalStateException instead on a
        // removed entry. The streaming compacter skips removed entries before it gets here.
        throw new PersistenceException("Can't apply update [" + record + "] to stateless topic [" + getAddRecord() + "]");
    }

    @Override
    public void prepareUpdate(UpdateTopicRecord record, int recordNumber) throws PersistenceException {
        throw new PersistenceException("Can't apply update [" + record + "] to stateless topic [" + getAddRecord() + "]");
    }

    @Override
    public void applyUpdate(UpdateTopicRecord record) throws PersistenceException {
        throw new PersistenceException("Can't apply update [" + record + "] to stateless topic [" + getAddRecord() + "]");
    }
}
