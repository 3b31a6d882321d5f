package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;

/**
 * Base class for builders for the various Paged topic details types.
 * 
 * @param <B> the type of this builder
 * @param <S> the schema type
 * @param <A> the attribute type
 * @param <D> the built type
 */
abstract class PagedTopicDetailsBuilder<B, S extends TopicDetails.Schema, A extends TopicDetails.Attributes, D extends TopicDetails> extends
    TopicDetailsBuilder<B, S, A, D> implements PagedTopicDetails.Builder<B, S, A, D>, PagedTopicDetails.Attributes {

    /**
     * The optional string comparator class name.
     */
    private String theComparator = "";

    /**
     * The duplicates policy.
     */
    private PagedTopicDetails.Attributes.Duplicates theDuplicatesPolicy = PagedTopicDetails.Attributes.Duplicates.NOT_ALLOWED;

    /**
     * Constructor.
     */
    PagedTopicDetailsBuilder() {
        super();
    }

    /**
     * Constructor for conversion of attributes.
     * 
     * @param attributes an instance of attributes
     */
    PagedTopicDetailsBuilder(TopicDetails.Attributes attributes) {
        super(attributes);
        // Null attributes keep the defaults, unordered with NOT_ALLOWED duplicates. Non-null
        // attributes must be a PagedTopicDetails.Attributes.
        if (attributes != null) {
            PagedTopicDetails.Attributes pAttributes = (PagedTopicDetails.Attributes) attributes;
            theComparator = pAttributes.getComparator();
            theDuplicatesPolicy = pAttributes.getDuplicatesPolicy();
        }
    }

    @Override
    public B reset() {
        super.reset();
        // Restores exactly the same defaults as the field initialisers.
        theComparator = "";
        theDuplicatesPolicy = PagedTopicDetails.Attributes.Duplicates.NOT_ALLOWED;
        return thisBuilder();
    }

    @Override
    public final B comparator(String className) throws IllegalArgumentException {
        // Only null is rejected. An empty name is accepted and makes the topic unordered.
        if (className == null) {
            throw new IllegalArgumentException("Null comparator class name");
        } else {
            theComparator = className;
            return thisBuilder();
        }
    }

    @Override
    public final String getComparator() {
        return theComparator;
    }

    @Override
    public final B duplicatesPolicy(PagedTopicDetails.Attributes.Duplicates policy) throws IllegalArgumentException {
        // Rejecting null keeps the policy non-null, which equals and hashCode in
        // PagedTopicDetailsAttributes depend on.
        if (policy == null) {
            throw new IllegalArgumentException("Null duplicates policy");
        } else {
            theDuplicatesPolicy = policy;
            return thisBuilder();
        }
    }

    @Override
    public final PagedTopicDetails.Attributes.Duplicates getDuplicatesPolicy() {
        return theDuplicatesPolicy;
    }

    @Override
    public final boolean isOrdered() {
        // This uses the same rule as PagedTopicDetailsAttributes: only an empty comparator name is
        // unordered.
        return !"".equals(theComparator);
    }

}
