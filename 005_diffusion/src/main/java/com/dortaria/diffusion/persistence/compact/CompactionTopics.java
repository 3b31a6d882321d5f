package com.dortaria.diffusion.persistence.compact;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.compact.topics.TimeSeriesTopicEntry;
import com.dortaria.diffusion.persistence.compact.topics.TopicEntry;
import com.dortaria.diffusion.persistence.compact.topics.TopicEntryFactory;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A data structure to store topic information required for the persistence compaction algorithm.
 * <p>
 * Stores the following relationships.<pre>
 *                        *
 *          +--- TopicSpecificationKey ---> TopicSpecificationRecord
 * TopicKey + --------- TopicKey --------> TopicEntry
 *          +  ---- TopicSpecification ---> TopicSpecificationKey
 * Path -------------------------------> TopicKey</pre>
 *
 * @param <T> the type of topic entry stored.
 */
@NotThreadSafe
final class CompactionTopics<T extends TopicEntry> {
    private static final Logger LOG = I18nLogger.getLogger(CompactionTopics.class);

    /**
     * Insertion-ordered, so output lists specifications in persistence order. A re-added equal
     * specification moves to the end because its old key is removed first.
     */
    private final Map<TopicSpecificationKey, TopicSpecificationRecord> theSpecifications;
    /**
     * Insertion-ordered. After a remap the same entry sits under both its old and new keys, so
     * updates carrying either key still reach it. Entries marked removed stay until purged.
     */
    private final Map<TopicKey, T> topics;
    /**
     * Uses equals, so equal specifications share one slot and the latest record's key wins.
     */
    private final Map<TopicSpecification, TopicSpecificationKey> specificationKeys;
    /**
     * Holds only the current key for each path. Paths of removed topics are dropped.
     */
    private final Map<String, TopicKey> topicKeysByPath;
    private final TopicEntryFactory<T> entryFactory;
    /**
     * The number of topics flagged as removed but not yet physically deleted.
     */
    private int unpurgedRemovals;

    /**
     * Constructor.
     *
     * @param entryFactory
     *            the factory to use to create topic values.
     */
    CompactionTopics(TopicEntryFactory<T> entryFactory) {
        theSpecifications = new LinkedHashMap<>();
        topics = new LinkedHashMap<>();
        specificationKeys = new HashMap<>();
        topicKeysByPath = new HashMap<>();
        this.entryFactory = entryFactory;
    }

    /**
     * Get a particular topic entry by the key.
     *
     * @param key the key to search for.
     * @return The topic value or null if not found.
     */
    public T get(TopicKey key) {
        return topics.get(key);
    }

    /**
     * Add the given record to topic data.
     * <p>
     * If a topic entry for that path is not registered with specification that matches the add record it will be
     * replaced with the most recent in a last-writer-wins strategy.
     *
     * @param record
     *            the record to add.
     * @throws PersistenceException
     *             if the specification cannot be found.
     */
    public void putWithMerge(AddTopicRecord record) throws PersistenceException {
        TopicKey newKey = record.getKey();
        // The path is registered before the entry is built. The catch block puts back the previous
        // mapping if building fails.
        TopicKey oldKey = topicKeysByPath.put(record.getPath(), newKey);

        T newTopicEntry;
        try {
            if (oldKey == null) {
                newTopicEntry = createTopicEntry(record);
            } else {
                // check the topic at the same path is of the same specification, otherwise if we replaced with the most
                // recent topic, update records may be applied to mismatched topic types.
                T oldTopicEntry = topics.get(oldKey);
                // Every path maps to a key that still has an entry in topics.
                assert oldTopicEntry != null : "newTopicKey=" + newKey + ", oldKey=" + oldKey + ", size="
                    + topics.size();

                // Same specification: the existing entry and its state are kept and remapped to
                // the new record.
                if (getSpecification(record).equals(oldTopicEntry.getSpecification())) {
                    oldTopicEntry.remap(record);
                    newTopicEntry = oldTopicEntry;
                } else {
                    // Different specification: last writer wins. The old topic is dropped so later
                    // updates never reach an entry of the wrong type.
                    LOG.warn("COMPACTION_INCOMPATIBLE_SPECIFICATION", record, oldTopicEntry);
                    // Built before remove(oldKey), so a missing specification leaves the old topic
                    // untouched.
                    newTopicEntry = createTopicEntry(record);

                    // remove old value while path still maps to the same key
                    remove(oldKey);
                    // remove(oldKey) deleted this path's mapping, which already held newKey, so it
                    // is restored.
                    topicKeysByPath.put(record.getPath(), newKey);
                }
            }

            topics.put(newKey, newTopicEntry);
        } catch (PersistenceException e) {
            // Undoes the early registration. For a path that was new this stores null, which later
            // lookups treat as absent.
            topicKeysByPath.put(record.getPath(), oldKey);
            throw e;
        }
    }

    /**
     * Remove the value registered against the given key and mark it as removed.
     * <p>
     * Entries still registered against other keys stay until {@link #purgeRemovedTopics(int)} deletes them.
     *
     * @param key
     *            the key to remove out of the topic data values.
     */
    public void remove(TopicKey key) {
        // Drops only this key's mapping. The same entry under other keys stays until
        // purgeRemovedTopics.
        TopicEntry topicEntry = topics.remove(key);
        // Unknown key: drop at most one path still pointing at it, then log and return without
        // counting a removal.
        if (topicEntry == null) {
            // look into path mapping in case it maps to a different key
            for (Iterator<Map.Entry<String, TopicKey>> iter = topicKeysByPath.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String, TopicKey> entry = iter.next();
                TopicKey entryKey = entry.getValue();
                if (key.equals(entryKey)) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("COMPACTION_NO_TOPIC_RECORD_FOR_KEY_AT_PATH", key, entry.getKey());
                    }
                    iter.remove();
                    return;
                }
            }

            // topic entry was not found
            LOG.warn("COMPACTION_NO_TOPIC_RECORD_FOR_KEY", key);
            return;
        }

        // The entry is marked, not deleted, so its other keys see it as removed.
        topicKeysByPath.remove(topicEntry.getPath());
        topicEntry.markRemoved();
        unpurgedRemovals++;
    }

    /**
     * Add the given specification to the store.
     * <p>
     * The specification will be stored with the key in a LinkedHashMap so that the compacted file records keep the same
     * relative order.
     *
     * @param record
     *            the record to add.
     */
    public void putSpecification(TopicSpecificationRecord record) {
        TopicSpecificationKey newKey = record.getKey();
        TopicSpecificationKey oldKey = specificationKeys.put(record.getSpecification(), newKey);
        // Only the latest record for each equal specification survives compaction.
        if (oldKey != null) {
            theSpecifications.remove(oldKey);
        }
        theSpecifications.put(newKey, record);
    }

    /**
     * Get all the stored topic specifications in the original order.
     *
     * @return the specifications.
     */
    public Collection<TopicSpecificationRecord> getSpecifications() {
        // A live view: it changes with later puts, so copy it if it must stay fixed.
        return Collections.unmodifiableCollection(theSpecifications.values());
    }

    /**
     * Get all the topic values.
     *
     * @return the creation details.
     */
    public Collection<Map.Entry<TopicKey, T>> getTopics() {
        // A live view. It includes entries marked removed and entries listed under more than one
        // key.
        return Collections.unmodifiableCollection(topics.entrySet());
    }

    /**
     * Get the key of the most recent record in the persistence that adds the given specification.
     *
     * @param record
     *            the specification to match against.
     * @return the key of the matching specification record, or null if there is none.
     */
    public TopicSpecificationKey getCanonicalSpecificationKey(TopicSpecification record) {
        return specificationKeys.get(record);
    }

    /**
     * Physically delete all topics flagged as removed.
     *
     * @param threshold the maximum number of unpurged topics.
     */
    public void purgeRemovedTopics(int threshold) {
        // Purging is batched. With threshold 10000, entries are deleted on the 10001st unpurged
        // removal. removeIf clears every key that maps to a removed entry.
        if (unpurgedRemovals > threshold) {
            topics.values().removeIf(TopicEntry::isRemoved);
            unpurgedRemovals = 0;
        }
    }

    private InternalTopicSpecification<?> getSpecification(AddTopicRecord addRecord)
        throws UnknownSpecificationException {
        // Looks up by the add record's own key. If a later equal specification replaced that
        // record, the key is gone and this throws.
        TopicSpecificationRecord specificationRecord = theSpecifications.get(addRecord.getSpecificationKey());
        if (specificationRecord == null) {
            throw new UnknownSpecificationException(addRecord);
        }
        return specificationRecord.getSpecification();
    }

    private T createTopicEntry(AddTopicRecord record) throws PersistenceException {
        return entryFactory.createTopicEntry(record, getSpecification(record));
    }

    /**
     * A separate subtype so callers can skip a missing specification but stop on other failures.
     */
    public static final class UnknownSpecificationException extends PersistenceException {

        private static final long serialVersionUID = 7014600095020291346L;

        private UnknownSpecificationException(AddTopicRecord record) {
            super(record + " refers to unknown specification");
        }
    }

    /**
     * Perform a time series range query on the entry registered at the given path.
     *
     * @param path
     *            the path of the time series to query.
     * @param parameters
     *            the parameters of the query to perform.
     * @return the value returned as a result.
     */
    public RangeQueryResult rangeQuery(String path, RangeQueryParameters parameters) {
        // Returns null when the path is unknown or its entry is not a time series.
        TopicKey key = topicKeysByPath.get(path);
        RangeQueryResult result = null;
        if (key != null) {
            T t = topics.get(key);
            if (t instanceof TimeSeriesTopicEntry) {
                result = ((TimeSeriesTopicEntry) t).query(parameters);
            }
        }
        return result;
    }
}
