/*
 * Keeps an in-memory model of topics and specifications and regenerates a minimal record list from
 * it on demand. The model is fed by replaying a log through load and then single records through
 * compact. Both paths send records to the inner Compact visitor, which writes into the shared
 * CompactionTopics; compact also purges removed entries once their count passes a threshold. The
 * generated list is cached, and every load or compact invalidates it, so repeated compactedRecords
 * calls between changes return the same unmodifiable list. Range queries read the same topic store
 * directly.
 */
package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceCompacter;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.compact.topics.InMemoryTopicEntry;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * In memory implementation of {@link PersistenceCompacter}.
 *
 *
 */
@NotThreadSafe
public final class PersistenceCompacterImpl implements PersistenceCompacter {
    private static final Logger LOG = I18nLogger.getLogger(PersistenceCompacterImpl.class);

    /**
     * The threshold for how many topic records to keep for topics that no longer exist.
     */
    private static final int PURGE_STALE_ENTRIES_THRESHOLD = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.compaction.purge_stale_threshold", 10000);

    /**
     * The record list of compacted records that should not be changed.
     */
    private List<PersistenceRecord> cachedCompactedRecords;
    /**
     * A single visitor, reused for every record, whose only state is the shared topics store.
     */
    private final Compact compact;
    private final CompactionTopics<InMemoryTopicEntry> topics;

    /**
     * Constructor.
     *
     * @param compactionTopics the data structure to use.
     */
    public PersistenceCompacterImpl(CompactionTopics<InMemoryTopicEntry> compactionTopics) {
        this.cachedCompactedRecords = null;
        this.topics = compactionTopics;
        this.compact = new Compact();
    }

    @Override
    public void load(PersistenceRecordsIterator records) throws PersistenceException {
        // visit rewinds an exhausted iterator first, so loading an already fully read iterator
        // replays it from the start.
        records.visit(compact);
        cachedCompactedRecords = null;
    }

    @Override
    public void compact(PersistenceRecord record) throws PersistenceException {
        // Record number 0 is passed because none of Compact's methods use it.
        record.visit(compact, 0);
        // Purging runs here but not in load. With the default threshold of 10000, the 10001st
        // unpurged removal deletes every removed entry and resets the count.
        topics.purgeRemovedTopics(PURGE_STALE_ENTRIES_THRESHOLD);
        cachedCompactedRecords = null;
    }

    @Override
    public List<PersistenceRecord> compactedRecords() {
        // Null means the topics have changed since the list was last built.
        if (cachedCompactedRecords != null) {
            return cachedCompactedRecords;
        }

        try {
            cachedCompactedRecords = createCompactedRecords();
        } catch (PersistenceException e) {
            // Wrapped in an unchecked exception because the interface method declares no checked
            // exception.
            throw new RuntimeException("Failed to compact topics", e);
        }
        return cachedCompactedRecords;
    }

    @Override
    public RangeQueryResult rangeQuery(String path, RangeQueryParameters parameters) {
        return topics.rangeQuery(path, parameters);
    }

    /**
     * Recreates records to represent the current topics and specification records that were at the end of the
     * persistence.
     *
     * @return the current compaction.
     * @throws PersistenceException on failure to create records.
     */
    public List<PersistenceRecord> createCompactedRecords() throws PersistenceException {
        // Skips topics marked removed but not yet purged. putWithMerge can leave one entry stored
        // under both its old and new keys when it reuses the entry, so an entry is emitted only
        // where the map key equals its add record's key.
        Collection<Map.Entry<TopicKey, InMemoryTopicEntry>> compactedTopics = topics.getTopics();
        // Specification records are placed before all topic records, in their stored insertion
        // order.
        Collection<TopicSpecificationRecord> specifications = topics.getSpecifications();

        // sized for all specifications and 2 records per topic
        List<PersistenceRecord> result =
            new ArrayList<>(specifications.size() + compactedTopics.size() * 2);

        // add specification records
        result.addAll(specifications);

        // create topic records
        compactedTopics
            .stream()
            .filter(e -> !e.getValue().isRemoved() && e.getKey().equals(e.getValue().getAddRecord().getKey()))
            .map(Map.Entry::getValue)
            .forEach(te -> te.recordTo(topics::getCanonicalSpecificationKey, result::add));

        // Unmodifiable because this same list is cached and returned to every caller until the
        // next change.
        return Collections.unmodifiableList(result);
    }

    /**
     * Apply each update.
     */
    private final class Compact extends ApplyRecords {
        /**
         * Constructor.
         */
        Compact() {
            // Binds the visitor to the same store that the outer compacter queries and rebuilds
            // from.
            super(topics);
        }

        @Override
        public void addTopic(AddTopicRecord record, int recordNumber) throws PersistenceException {
            try {
                // Other PersistenceException failures, such as those raised by the entry factory,
                // propagate to load or compact.
                topics.putWithMerge(record);
            } catch (CompactionTopics.UnknownSpecificationException e) {
                // An add that refers to a specification not yet seen is dropped with a warning,
                // and putWithMerge has already restored the path's previous key mapping.
                LOG.warn("COMPACTION_TOPIC_SPECIFICATION_UNKNOWN", record);
            }
        }

        @Override
        public void addAndSetTopic(AddAndSetTopicRecord record, int recordNumber) throws PersistenceException {
            // Handled exactly as a plain add, since an AddAndSetTopicRecord is passed through as
            // an AddTopicRecord.
            addTopic(record, recordNumber);
        }

        @Override
        public void updateTopic(UpdateTopicRecord record, int recordNumber) throws PersistenceException {
            InMemoryTopicEntry topicEntry = topics.get(record.getKey());
            // Null when the key was never added, was dropped for an unknown specification, or has
            // been removed.
            if (topicEntry != null) {
                topicEntry.applyUpdate(record);
            } else {
                LOG.warn("COMPACTION_UPDATE_TO_UNKNOWN_TOPIC", record.getKey());
            }
        }
    }
}
