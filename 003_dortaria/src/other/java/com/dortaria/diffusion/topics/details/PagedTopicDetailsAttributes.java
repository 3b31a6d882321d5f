package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;

import net.jcip.annotations.Immutable;

/**
 * The base class for new types of Paged Topic attributes.
 * <P>
 * Threading: This class is immutable and safe to share between threads
 * <P>
 * 
 */
@Immutable
public abstract class PagedTopicDetailsAttributes extends TopicDetailsAttributes implements
    PagedTopicDetails.Attributes {

    /**
     * The optional comparator class name.
     */
    private final String theComparator;

    /**
     * The duplicates policy.
     */
    private final PagedTopicDetails.Attributes.Duplicates theDuplicatesPolicy;

    /**
     * Constructor.
     * 
     * @param from an existing attributes implementation
     */
    public PagedTopicDetailsAttributes(TopicDetails.Attributes from) {
        super(from);
        // The cast requires from to be a PagedTopicDetails.Attributes, for example a paged
        // builder.
        PagedTopicDetails.Attributes attributes = (PagedTopicDetails.Attributes) from;
        theComparator = attributes.getComparator();
        theDuplicatesPolicy = attributes.getDuplicatesPolicy();
    }

    /**
     * Constructor.
     * 
     * @param baseAttributes a base Attributes instance
     * @param comparator the string comparator class, or "" if unordered
     * @param duplicatesPolicy if ordered, there can be duplicates
     */
    public PagedTopicDetailsAttributes(TopicDetailsAttributes.BaseAttributes baseAttributes, String comparator,
        PagedTopicDetails.Attributes.Duplicates duplicatesPolicy) {
        super(baseAttributes);
        // Nothing is checked here. Both values must be non-null, or equals and hashCode throw
        // NullPointerException.
        theComparator = comparator;
        theDuplicatesPolicy = duplicatesPolicy;
    }

    @Override
    public final String getComparator() {
        return theComparator;
    }

    @Override
    public final PagedTopicDetails.Attributes.Duplicates getDuplicatesPolicy() {
        return theDuplicatesPolicy;
    }

    @Override
    public final boolean isOrdered() {
        // Only the empty string means unordered. Any other name, even blank spaces, counts as
        // ordered.
        return !"".equals(theComparator);
    }

    @Override
    public final boolean equals(Object obj) {
        if (super.equals(obj)) {
            // The cast relies on super.equals having already accepted obj as a matching attributes
            // instance.
            PagedTopicDetailsAttributes other = (PagedTopicDetailsAttributes) obj;
            return theComparator.equals(other.theComparator) && theDuplicatesPolicy.equals(other.theDuplicatesPolicy);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = super.hashCode();
        // Uses the multiplier 9. For example, a base hash of 2, a comparator hash of 3 and a
        // policy hash of 4 give 9*2+3 = 21, then 9*21+4 = 193.
        int mult = 9;
        hash = (mult * hash) + theComparator.hashCode();
        hash = (mult * hash) + theDuplicatesPolicy.hashCode();
        return hash;
    }

    @Override
    protected final void appendToString(StringBuilder sb) {
        // Unordered attributes print neither field, so the duplicates policy appears only
        // alongside a comparator.
        if (isOrdered()) {
            sb.append(", Comparator=").append(theComparator).append(", Duplicates=").append(theDuplicatesPolicy);
        }
    }
}
