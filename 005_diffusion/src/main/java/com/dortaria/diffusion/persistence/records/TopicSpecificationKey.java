package com.dortaria.diffusion.persistence.records;

import net.jcip.annotations.Immutable;

/**
 * An immutable combination of two ints that represents the identifier of a persisted
 * topic specification: a store id and a specification id.
 */
@Immutable
public final class TopicSpecificationKey {

    /**
     * Unlike TopicKey, this type is not Comparable.
     */
    private final int theStoreId;
    private final int theSpecificationId;

    /**
     * Constructor.
     *
     * @param storeId the store id
     * @param topicId the specification id
     */
    public TopicSpecificationKey(int storeId, int topicId) {
        // The parameter named topicId is stored as the specification id.
        theStoreId = storeId;
        theSpecificationId = topicId;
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
     * Get the specification id.
     *
     * @return the specification id
     */
    public int getSpecificationId() {
        return theSpecificationId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The specification id is hashed first, so the same pair of ints hashes differently from a
        // TopicKey. For store 1 and specification 2 this gives 31 * 33 + 1 = 1024.
        result = prime * result + theSpecificationId;
        result = prime * result + theStoreId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        TopicSpecificationKey other = (TopicSpecificationKey) obj;
        return (theStoreId == other.theStoreId) && (theSpecificationId == other.theSpecificationId);
    }

    @Override
    public String toString() {
        return theStoreId + "." + theSpecificationId;
    }
}
