package com.dortaria.diffusion.client.topics.details;

/**
 * TopicDetails for PagedString topics
 * <P>
 * Instances of this interface are immutable and thread-safe
 */
@Deprecated
public interface PagedStringTopicDetails extends PagedTopicDetails {

    /**
     * Builder to create PagedStringTopicDetails
     */
    public interface Builder extends PagedTopicDetails.Builder<PagedStringTopicDetails.Builder, PagedStringTopicDetails> {

        /**
         * Set the ordering for Strings.
         *
         * @param duplicatesPolicy How to deal with duplicates.
         * @param order The ordering for Strings.
         * @param rules The rules for Strings
         * @return This builder
         */
        public PagedStringTopicDetails.Builder order(Attributes.Duplicates duplicatesPolicy, Attributes.Order order,
            Attributes.Rules rules);

        /**
         * Set the ordering for Strings to ascending case-sensitive with duplicates last.
         *
         * @return This builder
         */
        public PagedStringTopicDetails.Builder order();
    };


    /**
     * The schema of PagedStringTopicDetails
     */
    public interface Schema extends TopicDetails.Schema {

    }

    /**
     * The attributes of PagedStringTopicDetails
     */
    public interface Attributes extends PagedTopicDetails.Attributes {

        /**
         * Paged string topics only support ordering different to enumeration
         *
         */
        public interface PagedStringOrderingPolicy extends OrderedOrderingPolicy {

            /**
             * @return What ordering to use.
             */
            public Order getOrder();

            /**
             * @return What rules to apply.
             */
            public Rules getRules();
        }
    };

    /**
     * @return <code>Builder</code> to create copies of this <code>PagedStringTopicDetails</code>
     */
    public PagedStringTopicDetails.Builder newBuilder();
}
