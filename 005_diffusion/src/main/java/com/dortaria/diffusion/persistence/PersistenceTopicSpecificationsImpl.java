package com.dortaria.diffusion.persistence;

import com.carrotsearch.hppc.ObjectIntIdentityHashMap;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * {@link PersistenceTopicSpecifications} implementation
 *
 * Used for storing topic specifications used to generate Topic records.
 *
 *
 */
@ThreadSafe
public final class PersistenceTopicSpecificationsImpl implements PersistenceTopicSpecifications{

    /**
     * Keyed by identity, so equal but distinct specification objects get different numbers.
     */
    @GuardedBy("this")
    private final ObjectIntIdentityHashMap<TopicSpecification> theMap
        = new ObjectIntIdentityHashMap<>(20);

    /**
     * Put the given {@link TopicSpecification} into a map.
     *
     * Ensures that given topic specification will not be added if the
     * spec is already in the map.
     *
     * @param specification topic specification to be added.
     *
     * @return the number assigned to the {@link TopicSpecification}, negated if it was newly added.
     */
    @Override
    public synchronized int put(TopicSpecification specification) {

        // When absent, the negative index is the free slot that indexInsert uses below.
        int index = theMap.indexOf(specification);

        if (index >= 0) {
            return theMap.indexGet(index);
        }

        // Entries are never removed, so size + 1 is unused. Numbering starts at 1 so a negated new
        // number is never 0. For example, the third specification gets 3 and put returns -3.
        final int next = theMap.size() + 1;

        theMap.indexInsert(index, specification, next);

        return -next;
    }
}
