/*
 * An immutable ordering policy naming a registered comparator together with a duplicates policy.
 * The constructor validates both values, getOrdering always reports COMPARATOR without storing it,
 * and equality and hashing cover exactly the two stored fields.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Duplicates;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails.Attributes.Ordering;

import net.jcip.annotations.Immutable;

/**
 * Comparator ordering policy.
 */
@Immutable
public final class PagedComparatorOrderingPolicy
    implements PagedTopicDetails.Attributes.ComparatorOrderingPolicy {

    private final Duplicates theDuplicatesPolicy;
    private final String theComparator;

    /**
     * Constructor.
     *
     * @param duplicatesPolicy the duplicates policy
     * @param comparator the name of the registered comparator
     * @throws IllegalArgumentException if the duplicates policy is null
     * @throws IllegalArgumentException if the comparator is null or empty
     */
    public PagedComparatorOrderingPolicy(Duplicates duplicatesPolicy,
            String comparator)
        throws IllegalArgumentException {

        // Unlike the record ordering policy, a null duplicates policy is rejected here rather than
        // defaulted.
        if (duplicatesPolicy == null) {
            throw new IllegalArgumentException("Null duplicatesPolicy");
        }
        theDuplicatesPolicy = duplicatesPolicy;

        if (comparator == null) {
            throw new IllegalArgumentException("Null comparator");
        }
        // Trimming happens before the emptiness check, so "  " is rejected and " cmp " is stored
        // as "cmp".
        theComparator = comparator.trim();

        if (theComparator.length() == 0) {
            throw new IllegalArgumentException("Empty comparator");
        }
    }

    @Override
    public Ordering getOrdering() {
        // The ordering is constant for this class and is not part of equality or hashing.
        return Ordering.COMPARATOR;
    }

    @Override
    public Duplicates getDuplicatesPolicy() {
        return theDuplicatesPolicy;
    }

    @Override
    public String getComparator() {
        return theComparator;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Both fields are non-null after construction, so no null guard is needed.
        result = prime * result + theDuplicatesPolicy.hashCode();
        result = prime * result + theComparator.hashCode();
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
        // Exact class comparison means a subclass instance never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PagedComparatorOrderingPolicy other = (PagedComparatorOrderingPolicy) obj;
        // Names are compared after trimming, so policies built from " a" and "a" are equal.
        return theComparator.equals(other.theComparator)
            && theDuplicatesPolicy.equals(other.theDuplicatesPolicy);
    }

    @Override
    public String toString() {
        // Gives, for example, "Ordering=COMPARATOR, Duplicates=X, Comparator=name", with X being
        // the duplicates policy.
        return "Ordering=" + Ordering.COMPARATOR
            + ", Duplicates=" + theDuplicatesPolicy
            + ", Comparator=" + theComparator;
    }
}
