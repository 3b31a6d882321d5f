package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordHandler;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.StreamingPersistenceCompacter;
import com.dortaria.diffusion.persistence.compact.topics.StreamingTopicEntry;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Compaction implementation which streams its output to a PersistenceRecordHandler.
 * <p>
 * Call {@link #compact(PersistenceRecordsIterator)} with a PersistenceRecordsIterator of PersistenceRecord to be
 * compacted. It may only be called once.
 * <p>
 * Internally, the implementation uses two passes over the records. In the first pass, it collects up the top-level
 * details (specifications and topics) in memory. Having collected these in memory, and streamed the topics out to the
 * PersistenceRecordHandler, it then does a second pass over the records repackaging UpdateTopicRecords that are
 * retained and streaming those to the handler as well.
 */
@NotThreadSafe
public final class StreamingPersistenceCompacterImpl implements StreamingPersistenceCompacter {
    private static final Logger LOG = I18nLogger.getLogger(StreamingPersistenceCompacterImpl.class);

    private final CompactionTopics<StreamingTopicEntry> topics;
    private final PersistenceRecordHandler persistenceRecordHandler;

    private boolean completed;

    public StreamingPersistenceCompacterImpl(
            CompactionTopics<StreamingTopicEntry> compactionTopics,
            PersistenceRecordHandler persistenceRecordHandler) {
        this.topics = compactionTopics;
        this.persistenceRecordHandler = persistenceRecordHandler;
    }

    @Override
    public void compact(PersistenceRecordsIterator records) throws PersistenceException {
        // Compaction is single-use. The flag is set before any work, so a failed run cannot be
        // retried either; a second call always throws IllegalStateException.
        if (completed) {
            throw new IllegalStateException();
        }
        completed = true;

        try {
            try {
                records.visit(new CompactPhase1());
            } finally {
                // We must stream out the top-level tables first (even if we fail).
                streamSpecificationsAndAddTopicRecords();
            }

            // Phase 2 relies on phase 1 having already counted each entry's updates and noted its
            // first update record. Its update records therefore always follow every specification
            // and add record.
            records.visit(new CompactPhase2());
        } catch (Throwable t) {
            // Mark topics as removed so they don't get written after exception
            for (Map.Entry<TopicKey, StreamingTopicEntry> entry : topics.getTopics()) {
                entry.getValue().markRemoved();
            }
            // Java's precise rethrow lets this compile: only PersistenceException or unchecked
            // throwables can reach here, and the original throwable propagates unchanged.
            throw t;
        }
    }

    /**
     * Specifications are written before add records because each add record is rewritten to refer
     * to a canonical specification key. Removed entries produce no add record.
     */
    private void streamSpecificationsAndAddTopicRecords() throws PersistenceException {
        for (TopicSpecificationRecord specification : topics.getSpecifications()) {
            persistenceRecordHandler.accept(specification);
        }

        for (Map.Entry<TopicKey, StreamingTopicEntry> entry : topics.getTopics()) {
            final StreamingTopicEntry topicEntry = entry.getValue();
            if (!entry.getValue().isRemoved()) {
                final AddTopicRecord addRecord = topicEntry.getAddRecord();
                // Check that the topic's add record has the key we expect. This ensures that the right record is
                // chosen for aliases. Omit the record if this is not the case.
                if (entry.getKey().equals(addRecord.getKey())) {
                    persistenceRecordHandler.accept(
                        addRecord.withNewSpecification(
                            topics.getCanonicalSpecificationKey(topicEntry.getSpecification())
                        )
                    );
                }
            }
        }
    }

    /**
     * First pass. It builds the in-memory topic table and lets each entry count its updates
     * without writing any updates.
     */
    private final class CompactPhase1 extends ApplyRecords {

        CompactPhase1() {
            super(topics);
        }

        @Override
        public void addTopic(AddTopicRecord record, int recordNumber) throws PersistenceException {
            try {
                // An add record with an unknown specification is logged and dropped rather than
                // failing the whole compaction.
                topics.putWithMerge(record);
            } catch (CompactionTopics.UnknownSpecificationException e) {
                LOG.warn("COMPACTION_TOPIC_SPECIFICATION_UNKNOWN", record);
            }
        }

        @Override
        public void updateTopic(UpdateTopicRecord record, int recordNumber) throws PersistenceException {
            final StreamingTopicEntry topicEntry = topics.get(record.getKey());
            // Updates for unknown or removed topics are skipped here and in phase 2 alike, so both
            // passes see the same set of updates per topic.
            if (topicEntry != null && !topicEntry.isRemoved()) {
                topicEntry.prepareUpdate(record, recordNumber);
            }
        }

        @Override
        public void addAndSetTopic(AddAndSetTopicRecord record, int recordNumber) {
            // Streaming compaction rejects add-and-set records. The exception aborts compact,
            // which then marks every topic removed.
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    /**
     * Second pass. Specifications, adds and removals were settled in phase 1, so only updates are
     * processed and streamed.
     */
    private final class CompactPhase2 implements PersistenceRecordsIterator.PersistenceRecordVisitor {
        @Override
        public void topicSpecification(TopicSpecificationRecord record, int recordNumber) {
            // ignore
        }

        @Override
        public void addTopic(AddTopicRecord record, int recordNumber) {
            // ignore
        }

        @Override
        public void updateTopic(UpdateTopicRecord record, int recordNumber) throws PersistenceException {
            final StreamingTopicEntry currentEntry = topics.get(record.getKey());
            if (currentEntry == null || currentEntry.isRemoved()) {
                return;
            }

            currentEntry.applyUpdate(record, recordNumber, persistenceRecordHandler);
        }

        @Override
        public void removeTopic(RemoveTopicRecord record, int recordNumber) {
            // ignore
        }

        @Override
        public void addAndSetTopic(AddAndSetTopicRecord record, int recordNumber) {
            throw new UnsupportedOperationException("Not implemented");
        }
    }
}
