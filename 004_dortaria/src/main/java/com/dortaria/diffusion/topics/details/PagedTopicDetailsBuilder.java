package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;

/**
 * Builder base class for all paged topic details.
 *
 * @param <B>
 *            The builder type associated with the paged details
 * @param <D>
 *            The paged details type
 */
abstract class PagedTopicDetailsBuilder<B extends TopicDetails.Builder<B, D>, D extends TopicDetails>
        extends TopicDetailsBuilder<B, D>
        implements PagedTopicDetails.Builder<B, D>, PagedTopicDetails.Attributes {

    /**
     * A new builder starts unordered, and reset returns to this value.
     */
    private OrderingPolicy theOrderingPolicy = OrderingPolicy.UNORDERED;

    /**
     * Constructor.
     */
    PagedTopicDetailsBuilder() {
    }

    /**
     * Constructor.
     *
     * @param attributes
     *            The supplied attributes, which may be {@code null}
     */
    PagedTopicDetailsBuilder(TopicDetails.Attributes attributes) {

        super(attributes);
        // Null attributes leave the UNORDERED default. Non-null attributes must be paged
        // attributes, or the cast throws ClassCastException.
        if (attributes != null) {
            PagedTopicDetails.Attributes pAttributes = (PagedTopicDetails.Attributes) attributes;
            theOrderingPolicy = pAttributes.getOrderingPolicy();
        }
    }

    @Override
    public B reset() {

        super.reset();
        // The base attributes are reset first, then the ordering. The typed builder is returned
        // for chaining.
        return unordered();
    }

    @Override
    public final B unordered() {

        theOrderingPolicy = OrderingPolicy.UNORDERED;
        return thisBuilder();
    }

    /**
     * Sets the ordering policy.
     *
     * @param orderingPolicy
     *            The ordering policy to use
     */
    protected final void setOrderingPolicy(OrderingPolicy orderingPolicy) {

        theOrderingPolicy = orderingPolicy;
    }

    @Override
    public final OrderingPolicy getOrderingPolicy() {

        return theOrderingPolicy;
    }

    @Override
    public final B order(String comparatorName) throws IllegalArgumentException {

        // The default of NOT_ALLOWED matches the duplicates default of the string ordering policy.
        return order(Duplicates.NOT_ALLOWED, comparatorName);
    }

    @Override
    public final B order(Duplicates duplicatesPolicy, String comparatorName) throws IllegalArgumentException {

        // If the policy constructor throws, the field keeps its previous value.
        theOrderingPolicy = new PagedComparatorOrderingPolicy(duplicatesPolicy, comparatorName);

        return thisBuilder();
    }
}
