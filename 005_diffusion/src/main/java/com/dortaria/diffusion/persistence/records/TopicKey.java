package com.dortaria.diffusion.persistence.records;

import java.util.Comparator;

import net.jcip.annotations.Immutable;

/**
 * An immutable combination of two ints that represents the identifier of a persisted
 * topic: a store id and a topic id.
 */
@Immutable
public final class TopicKey implements Comparable<TopicKey> {

    /**
     * Orders by store id, then by topic id, as signed values. For example, 1.5 sorts before 2.0.
     * This ordering is consistent with equals.
     */
    private static final Comparator<TopicKey> COMPARATOR =
            Comparator.comparingLong((TopicKey key) -> key.theStoreId)
            .thenComparingLong((key) -> key.theTopicId);

    private final int theStoreId;
    private final int theTopicId;

    /**
     * Constructor.
     *
     * @param storeId the store id
     * @param topicId the topic id
     */
    public TopicKey(int storeId, int topicId) {
        theStoreId = storeId;
        theTopicId = topicId;
    }

    /**
     * Get the store id.
     *
     * @return the store id
     */
    public int getStoreId() {
        return theStoreId;
    }

    /**
     * Get the topic id.
     *
     * @return the topic id
     */
    public int getTopicId() {
        return theTopicId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For store 1 and topic 2 this gives 31 * 32 + 2 = 994.
        result = prime * result + theStoreId;
        result = prime * result + theTopicId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        TopicKey other = (TopicKey) obj;
        return (theStoreId == other.theStoreId) && (theTopicId == other.theTopicId);
    }

    @Override
    public int compareTo(TopicKey o) {
        return COMPARATOR.compare(this, o);
    }

    @Override
    public String toString() {
        return theStoreId + "." + theTopicId;
    }
}
