package com.dortaria.diffusion.client.topics.details;

/**
 * TopicDetails for Paged topics
 * <P>
 * Instances of this interface are immutable and thread-safe
 */
@Deprecated
public interface PagedTopicDetails extends TopicDetails {

    /**
     * Builder to create PagedTopicDetails
     */
    public interface Builder<B extends TopicDetails.Builder<B, D>, D extends TopicDetails> extends TopicDetails.Builder<B, D> {

        /**
         * Order the topic as reported by the comparator class
         * 
         * @param comparator The name of the comparator class
         * @return This builder
         */
        public B order(String comparator) throws IllegalArgumentException;
        
        /**
         * Order the topic as reported by the comparator class
         * 
         * @param duplicatesPolicy How to deal with duplicates
         * @param comparator The name of the comparator class
         * @return This builder
         */
        public B order(Attributes.Duplicates duplicatesPolicy, String comparator) throws IllegalArgumentException;
        
        /**
         * Order will be determined by the order added
         * 
         * @return This builder
         */
        public B unordered();
    };

    /**
     * The attributes of PagedTopicDetails
     */
    public interface Attributes extends TopicDetails.Attributes {
        
        /**
         * The kind of ordering a paged topic uses. UNORDERED pairs with the UNORDERED policy below
         * and COMPARATOR with ComparatorOrderingPolicy.
         */
        public enum Ordering {
            UNORDERED,
            DECLARED,
            COMPARATOR
        }
        
        /**
         * Marker for no rules or applying collation rules
         *
         */
        public interface Rules {
            
            /**
             * This shared instance does not override equals or hashCode, so it is equal only to
             * itself. Code that tests for no rules should compare against this constant, as
             * OrderKey.toString does.
             */
            public static final Rules NO_RULES = new Rules() {

                @Override
                public RuleType getRuleType() {
                    return RuleType.NONE;
                }
                
                /* (non-Javadoc)
                 * @see java.lang.Object#toString()
                 */
                @Override
                public String toString() {
                    return "No Rules";
                }
            };
            
            public enum RuleType {
                NONE,
                COLLATION
            }
            
            /**
             * This lets callers branch without instanceof: NO_RULES reports NONE and
             * CollationRules reports COLLATION.
             */
            public RuleType getRuleType();
          
            /* (non-Javadoc)
             * @see java.lang.Object#hashCode()
             */
            @Override
            public int hashCode();
            
            /* (non-Javadoc)
             * @see java.lang.Object#equals(java.lang.Object)
             */
            @Override
            public boolean equals(Object obj);
            
            /* (non-Javadoc)
             * @see java.lang.Object#toString()
             */
            @Override
            public String toString();
            
            /**
             * Collation rules are held as a single string, and equality, hash and toString are all
             * derived from it.
             */
            public final static class CollationRules implements Rules {
                
                /**
                 * The actual rule string to apply.
                 */
                private final String theRules;
                
                /**
                 * Constructor.
                 * @param rules The rule string.
                 */
                public CollationRules(String rules) throws IllegalArgumentException {
                    // The string is stored exactly as given, without trimming or copying.
                    this.theRules = rules;
                }

                @Override
                public RuleType getRuleType() {
                    return RuleType.COLLATION;
                }
                
                public String getRules() {
                    return theRules;
                }
                
                /* (non-Javadoc)
                 * @see java.lang.Object#hashCode()
                 */
                @Override
                public int hashCode() {
                    return theRules.hashCode();
                }
                
                /* (non-Javadoc)
                 * @see java.lang.Object#equals(java.lang.Object)
                 */
                @Override
                public boolean equals(Object obj) {
                    // Two collation rules are equal when their rule strings are equal. They are
                    // never equal to NO_RULES, which is not a CollationRules.
                    if (obj==null || !(obj instanceof CollationRules)) {
                        return false;
                    }
                    return ((CollationRules)obj).getRules().equals(theRules);
                }
                
                /* (non-Javadoc)
                 * @see java.lang.Object#toString()
                 */
                @Override
                public String toString() {
                    // This returns the raw rule string, which OrderKey.toString prints after
                    // "Rules=".
                    return theRules;
                }
            }
        }

        /**
         * How to deal with duplicates
         *
         */
        public enum Duplicates {
            /**
             * For comparators which don't reflect strict ordering, insert a new duplicate before the existing
             * 
             */
            FIRST,
            /**
             * For comparators which don't reflect strict ordering, append a new duplicate after the existing
             * 
             */
            LAST,
            /**
             * Do not allow duplicates
             * 
             */
            NOT_ALLOWED

        }

        /**
         * The ordering for Strings.
         *
         */
        public enum Order {
            /**
             * Ascending
             */
            ASCENDING,
            /**
             * Descending
             */
            DESCENDING
        }

        /**
         * How the paged topic is ordered.
         * 
         * 
         */
        public interface OrderingPolicy {
            
            /**
             * A policy for unordered paged topics
             */
            public static final OrderingPolicy UNORDERED = new OrderingPolicy() {

                // This shared policy does not override equals or hashCode, so it is equal only to
                // itself. It is not an OrderedOrderingPolicy and so carries no duplicates policy.
                @Override
                public Ordering getOrdering() {
                    return Ordering.UNORDERED;
                }

                /* (non-Javadoc)
                 * @see java.lang.Object#toString()
                 */
                @Override
                public String toString() {
                    // This prints "Ordering=UNORDERED".
                    return "Ordering="+Ordering.UNORDERED;
                }
            };
            
            /**
             * @return The ordering to use
             */
            public Ordering getOrdering();
            
            /*
             * (non-Javadoc)
             *
             * @see java.lang.Object#hashCode()
             */
            @Override
            public int hashCode();

            /*
             * (non-Javadoc)
             *
             * @see java.lang.Object#equals(java.lang.Object)
             */
            @Override
            public boolean equals(Object obj);
            
            /*
             * (non-Javadoc)
             *
             * @see java.lang.Object#toString()
             */
            @Override
            public String toString();
        }
        
        /**
         * The comparator is identified by class name, as passed to the builder's order(String),
         * not by a Comparator instance.
         */
        public interface ComparatorOrderingPolicy extends OrderedOrderingPolicy {

            /**
             * @return Name of the comparator will use.
             */
            public String getComparator();
        }

        /**
         * Ordered policies add a duplicates policy on top of the ordering kind; the shared
         * UNORDERED policy has none.
         */
        public interface OrderedOrderingPolicy extends OrderingPolicy {

            /**
             * @return What duplicates policy to use. Value is ignored when unordered
             */
            public Duplicates getDuplicatesPolicy();
        }

        /**
         * @return The ordering policy of the topic.
         */
        public OrderingPolicy getOrderingPolicy();

    };
}
