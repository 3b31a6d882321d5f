/*
 * Reads persistence records in sequence, and the default visit method sends each record to a typed
 * visitor along with its position. visit calls reset only when nothing is left to read, then
 * numbers the records from zero in reading order. Any IOException raised while reading is rethrown
 * as a PersistenceException. The visitor has one method per record kind, and each record's own
 * visit method picks which one is called.
 */
package com.dortaria.diffusion.persistence;

import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

import java.io.Closeable;
import java.io.IOException;

public interface PersistenceRecordsIterator extends Closeable {
    boolean hasNext() throws IOException;

    PersistenceRecord next() throws IOException;

    void reset() throws IOException;

    default void visit(PersistenceRecordVisitor visitor) throws PersistenceException {
        // Counts the records delivered by this call only, so a partly read iterator still starts
        // its numbering at zero.
        int recordNumber = 0;
        try {
            // An exhausted iterator is rewound, so a second visit replays the whole log. A partly
            // read iterator is not rewound and continues from its current position.
            if (!hasNext()) {
                reset();
            }
            while (hasNext()) {
                final PersistenceRecord record = next();
                record.visit(visitor, recordNumber);
                recordNumber++;
            }
        } catch (IOException e) {
            throw new PersistenceException("Failed to read records", e);
        }
    }

    /**
     * A visitor that deals with persisted records.
     */
    interface PersistenceRecordVisitor {
        void topicSpecification(TopicSpecificationRecord topicSpecificationRecord, int recordNumber)
                throws PersistenceException;

        void addTopic(AddTopicRecord addTopicRecord, int recordNumber) throws PersistenceException;

        void addAndSetTopic(AddAndSetTopicRecord addAndSetTopicRecord, int recordNumber) throws PersistenceException;

        void updateTopic(UpdateTopicRecord updateTopicRecord, int recordNumber) throws PersistenceException;

        void removeTopic(RemoveTopicRecord removeTopicRecord, int recordNumber);
    }
}
