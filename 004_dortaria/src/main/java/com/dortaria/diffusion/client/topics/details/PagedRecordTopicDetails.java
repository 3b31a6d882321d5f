package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;

import java.util.List;

/**
 * TopicDetails for PagedRecord topics
 * <P>
 * Instances of this interface are immutable and thread-safe
 */
@Deprecated
public interface PagedRecordTopicDetails extends PagedTopicDetails {


    /**
     * The schema of PagedRecordTopicDetails
     */
    public interface Schema extends TopicDetails.Schema {

        /**
         * Interface constants are implicitly public static final, so every caller shares this one
         * parentless record with its single default field.
         */
        public static final MRecord DEFAULT_METADATA = new DefaultRecordMetadata(null);

        /**
         * @return The schema for a record topic
         */
        public MRecord getMetadata();

    }

    /**
     * The attributes of PagedRecordTopicDetails
     */
    public interface Attributes extends PagedTopicDetails.Attributes {

        /**
         * Paged record topics only support ordering different to enumeration... but not comparators
         *
         */
        public interface PagedRecordOrderingPolicy extends OrderedOrderingPolicy {

            /**
             * @return The list of Order key definitions. Never null.
             */
            public List<OrderKey> getOrderKeys();

            /**
             * One sort key: a field name, a direction and collation rules. After construction no
             * field is null, which is why hashCode, equals and toString do no null checks.
             */
            public final static class OrderKey {

                /**
                 * The fieldname to use as the ordering.
                 */
                private final String theFieldName;

                /**
                 * The order.
                 */
                private final Order theOrder;

                /**
                 * The rules.
                 */
                private final Rules theRules;

                /**
                 * Constructor defaults to ascending and no rules.
                 *
                 * @param fieldName The fieldName to use
                 */
                public OrderKey(String fieldName) throws IllegalArgumentException {
                    // The order falls back to ASCENDING and the rules to NO_RULES through the
                    // three-argument constructor.
                    this(fieldName, null, null);
                }

                /**
                 * Constructor which sets the order and no rules.
                 *
                 * @param fieldName The fieldName to use
                 * @param order The order
                 */
                public OrderKey(String fieldName, Order order) throws IllegalArgumentException {
                    this(fieldName, order, null);
                }

                /**
                 * Constructor.
                 *
                 * @param fieldName The fieldName to use
                 * @param order The order
                 * @param rules The rules
                 *
                 */
                public OrderKey(String fieldName, Order order, Rules rules) throws IllegalArgumentException {
                    // Only the field name is required; a null order or null rules are replaced
                    // with defaults below rather than rejected.
                    if (fieldName == null) {
                        throw new IllegalArgumentException("fieldName is null");
                    }
                    // The name is trimmed, so " price " and "price" produce equal keys with equal
                    // hashes.
                    theFieldName = fieldName.trim();
                    if (order == null) {
                        theOrder = Order.ASCENDING;
                    } else {
                        theOrder = order;
                    }
                    if (rules == null) {
                        // This is the shared NO_RULES instance, so toString can recognise it by
                        // identity.
                        theRules = Rules.NO_RULES;
                    } else {
                        theRules = rules;
                    }
                }

                public String getFieldName() {
                    return theFieldName;
                }

                public Order getOrder() {
                    return theOrder;
                }

                public Rules getRules() {
                    return theRules;
                }

                /*
                 * (non-Javadoc)
                 *
                 * @see java.lang.Object#hashCode()
                 */
                @Override
                public int hashCode() {
                    // This combines the same three fields that equals compares, keeping hash and
                    // equality consistent.
                    final int prime = 31;
                    int result = 1;
                    result =
                            prime * result + theFieldName.hashCode();
                    result = prime * result
                            + theOrder.hashCode();
                    result = prime * result
                            + theRules.hashCode();
                    return result;
                }

                /**
                 * Equality is determined by content.
                 *
                 * @param obj The object to compare.
                 * @return True if the obj is an OrderKey with the same content.
                 */
                @Override
                public boolean equals(Object obj) {
                    if (this == obj) {
                        return true;
                    }
                    if (obj == null) {
                        return false;
                    }
                    // The class is final, so this check matches exactly the cases instanceof
                    // would.
                    if (getClass() != obj.getClass()) {
                        return false;
                    }
                    OrderKey other = (OrderKey) obj;
                    // Order is an enum, so its equality is identity. Rules equality is up to each
                    // Rules type: NO_RULES equals only itself, and CollationRules compare their
                    // rule strings.
                    return theFieldName.equals(other.theFieldName) && theOrder.equals(other.theOrder) &&
                           theRules.equals(other.theRules);
                }

                /*
                 * (non-Javadoc)
                 *
                 * @see java.lang.Object#toString()
                 */
                @Override
                public String toString() {
                    final StringBuilder sb = new StringBuilder(theFieldName).append("(").append(theOrder).append(")");
                    // Comparison is by identity with the shared NO_RULES. For example, a
                    // descending key on "price" with no rules prints "price(DESCENDING)", while
                    // any other rules add " Rules=" followed by their toString.
                    if (theRules != Rules.NO_RULES) {
                        sb.append(" Rules=").append(theRules);
                    }
                    return sb.toString();
                }
            }
        }

    }

    /**
     * Builder to create PagedRecordTopicDetails
     */
    public interface Builder extends PagedTopicDetails.Builder<Builder, PagedRecordTopicDetails> {

        /**
         * Set the metadata for a PagedRecord topic. The default is no fields and ascending duplicates.
         *
         * @param metadata The metadata for a record topic.
         * @return This builder
         */
        public PagedRecordTopicDetails.Builder metadata(MRecord metadata) throws IllegalArgumentException;

        /**
         * Set the ordering for this topic by enumeration.
         *
         * Each field used in an order key must have fixed width in order for enumeration to be supported.
         *
         *
         * @param orderKeys the ordered list of order key specifications.
         * @return This builder
         * @throws MetadataViolationException Ordered paged topics are not enabled for this server.
         */
        public PagedRecordTopicDetails.Builder order(Attributes.PagedRecordOrderingPolicy.OrderKey... orderKeys)
            throws MetadataViolationException;

        /**
         * Set the ordering for this topic by enumeration.
         *
         * Each field used in an order key must have fixed width in order for enumeration to be supported.
         *
         * @param duplicatesPolicy How to deal with duplicates.
         * @param orderKeys the ordered list of order key specifications.
         * @return This builder
         * @throws MetadataViolationException Ordered paged topics are not enabled for this server.
         */
        public PagedRecordTopicDetails.Builder order(Attributes.Duplicates duplicatesPolicy,
            Attributes.PagedRecordOrderingPolicy.OrderKey... orderKeys) throws MetadataViolationException;
    }

    /**
     * @return <code>Builder</code> to create copies of this <code>PagedRecordTopicDetails</code>
     */
    public PagedRecordTopicDetails.Builder newBuilder();
}
