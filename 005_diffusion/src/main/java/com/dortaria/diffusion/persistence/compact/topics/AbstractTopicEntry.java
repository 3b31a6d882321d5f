/*
 * Holds the state shared by every compaction topic entry: the current add record and the fixed
 * topic specification. A null add record is itself the removed marker. Once the entry is removed,
 * every accessor that goes through getAddRecord throws, and remap replaces the record only after
 * checking the new one again.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
abstract class AbstractTopicEntry implements TopicEntry {

    private AddTopicRecord theAddRecord;
    private final InternalTopicSpecification<?> theSpecification;

    AbstractTopicEntry(AddTopicRecord addTopicRecord, InternalTopicSpecification<?> topicSpecification)
        throws PersistenceException {
        assertValidAddTopicRecord(addTopicRecord);
        this.theAddRecord = addTopicRecord;
        this.theSpecification = topicSpecification;
    }

    private void assertValidAddTopicRecord(AddTopicRecord addTopicRecord)
        throws PersistenceException {
        // Only ValueTopicEntry may hold an AddAndSetTopicRecord. Because both the constructor and
        // remap run this check, any other entry type given such a record fails with a
        // PersistenceException.
        if (!(this instanceof ValueTopicEntry) && addTopicRecord instanceof AddAndSetTopicRecord) {
            throw new PersistenceException(getClass() + " does not support AddAndSetTopicRecord");
        }
    }

    @Override
    public void markRemoved() {
        // Clearing the record is the whole removal step, so getPath, getAddRecord and remap throw
        // IllegalStateException from then on.
        theAddRecord = null;
    }

    @Override
    public final boolean isRemoved() {
        return theAddRecord == null;
    }

    @Override
    public final String getPath() {
        return getAddRecord().getPath();
    }

    @Override
    public final AddTopicRecord getAddRecord() {
        if (theAddRecord == null) {
            throw new IllegalStateException("Entry has been removed");
        }
        return theAddRecord;
    }

    protected final void setAddRecord(AddTopicRecord theAddRecord) {
        this.theAddRecord = theAddRecord;
    }

    @Override
    public final InternalTopicSpecification<?> getSpecification() {
        return theSpecification;
    }

    @Override
    public final void remap(AddTopicRecord latest) throws PersistenceException {
        assertValidAddTopicRecord(latest);
        // getAddRecord throws if the entry is already removed, so a removed entry cannot be
        // brought back by remapping.
        setAddRecord(getAddRecord().remap(latest));
    }
}
