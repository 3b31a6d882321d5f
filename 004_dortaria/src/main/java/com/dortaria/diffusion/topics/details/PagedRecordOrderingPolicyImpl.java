/*
 * An immutable ordering policy for paged record topics that orders by a declared list of field
 * keys. The duplicates policy falls back to NOT_ALLOWED when none is given, getOrdering always
 * reports DECLARED, and equality and hashing cover the duplicates policy and the key list.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.PagedRecordTopicDetails.Attributes.PagedRecordOrderingPolicy;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Duplicates;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Ordering;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Implementation for paged record topic ordering policy.
 */
@Immutable
public final class PagedRecordOrderingPolicyImpl
    implements PagedRecordOrderingPolicy {

    private final Duplicates theDuplicatesPolicy;
    private final List<OrderKey> theOrderKeys;

    /**
     * Constructor
     *
     * @param duplicatesPolicy the duplicates policy
     * @param orderKeys order keys
     */
    public PagedRecordOrderingPolicyImpl(Duplicates duplicatesPolicy,
            List<OrderKey> orderKeys) {
        // A null policy defaults to NOT_ALLOWED, so the stored field is never null.
        if (duplicatesPolicy == null) {
            theDuplicatesPolicy = Duplicates.NOT_ALLOWED;
        }
        else {
            theDuplicatesPolicy = duplicatesPolicy;
        }
        // The list is wrapped in an unmodifiable view rather than copied, so later changes made
        // through the caller's list show through.
        theOrderKeys = Collections.unmodifiableList(orderKeys);
    }

    @Override
    public Ordering getOrdering() {
        // Fixed value, not stored.
        return Ordering.DECLARED;
    }

    @Override
    public Duplicates getDuplicatesPolicy() {
        return theDuplicatesPolicy;
    }

    @Override
    public List<OrderKey> getOrderKeys() {
        return theOrderKeys;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + theDuplicatesPolicy.hashCode();
        // List hashing depends on order, so the same keys in a different order usually hash
        // differently.
        result = prime * result + theOrderKeys.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PagedRecordOrderingPolicyImpl other = (PagedRecordOrderingPolicyImpl) obj;
        // Key order matters: keys a,b and keys b,a are not equal.
        return theDuplicatesPolicy.equals(other.theDuplicatesPolicy)
            && theOrderKeys.equals(other.theOrderKeys);
    }

    @Override
    public String toString() {
        // Keys print using the list's own string form.
        return "Ordering=" + Ordering.DECLARED
            + ", Duplicates=" + theDuplicatesPolicy
            + ", Keys=" + theOrderKeys;
    }
}
