package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Base class for all paged topic details attributes.
 */
@Immutable
public abstract class PagedTopicDetailsAttributes extends TopicDetailsAttributes implements PagedTopicDetails.Attributes {

    /**
     * The ordering policy (not null).
     */
    private final OrderingPolicy theOrderingPolicy;

    /**
     * Constructor.
     *
     * @param from
     *            The supplied TopicDetails.Attributes, which must be paged topic attributes. Needs to be copied by
     *            value into concrete implementations where the attribute types are mutable in the user model.
     */
    public PagedTopicDetailsAttributes(TopicDetails.Attributes from) {

        super(from);

        // The cast throws ClassCastException unless from is paged attributes. The policy reference
        // is shared, not copied.
        PagedTopicDetails.Attributes attributes = (PagedTopicDetails.Attributes) from;
        theOrderingPolicy = attributes.getOrderingPolicy();
    }

    /**
     * Constructor.
     *
     * @param baseAttributes
     *            The base topic attributes
     * @param orderingPolicy
     *            The ordering policy
     */
    public PagedTopicDetailsAttributes(BaseAttributes baseAttributes, OrderingPolicy orderingPolicy) {
        super(baseAttributes);
        // This is not null-checked, but equals and hashCode dereference it, so callers must pass a
        // non-null policy.
        theOrderingPolicy = orderingPolicy;

    }

    @Override
    public final OrderingPolicy getOrderingPolicy() {

        return theOrderingPolicy;
    }

    @Override
    public final boolean equals(Object obj) {

        // NOTE: This returns true for equivalent objects where the user is allowed to set mutable attributes. It is up
        // to the client to ensure that the objects are not mutated.

        if (super.equals(obj)) {
            // This cast is valid only because super.equals returns true just for objects of a
            // matching class.
            PagedTopicDetailsAttributes other = (PagedTopicDetailsAttributes) obj;
            return theOrderingPolicy.equals(other.theOrderingPolicy);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Example: a base hash of 4 and a policy hash of 5 give 9 * 4 + 5 = 41.
        final int mult = 9;
        int hash = super.hashCode();

        hash = mult * hash + theOrderingPolicy.hashCode();
        return hash;
    }

    /**
     * Appends the attributes of this object to the supplied string builder.
     *
     * @param sb
     *            The supplied string builder, not null
     */
    @Override
    protected final void appendToString(StringBuilder sb) {

        // The leading comma assumes the base attributes have already been written to sb.
        sb.append(", Ordering=").append(theOrderingPolicy);
    }
}
