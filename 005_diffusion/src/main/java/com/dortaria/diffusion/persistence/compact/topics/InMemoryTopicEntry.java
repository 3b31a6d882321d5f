package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationKey;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A topic entry that retains enough information to compact the topic in-memory
 */
public interface InMemoryTopicEntry extends TopicEntry {

    /**
     * Apply the supplied update to the topic entry
     *
     * @param record the update
     * @throws PersistenceException if the supplied record cannot be applied
     */
    void applyUpdate(UpdateTopicRecord record) throws PersistenceException;

    /**
     * Record the topic entry to the supplied persistence record log.
     *
     * @param specificationToKey Operation to look up specification key from specification.
     * @param log The persistence operation log.
     */
    default void recordTo(
            Function<TopicSpecification, TopicSpecificationKey> specificationToKey,
            Consumer<PersistenceRecord> log
    ) {
        // The add record is written with its specification replaced by the key looked up for it.
        // For entries built on AbstractTopicEntry this throws IllegalStateException once the entry
        // is removed.
        log.accept(getAddRecord().withNewSpecification(specificationToKey.apply(getSpecification())));
    }
}
