package com.dortaria.diffusion.client.topics.details;

import java.util.Map;

/**
 * Base interface for topics details.
 * <P>
 * TopicDetails for all topic types are immutable and therefore threadsafe
 */
public interface TopicDetails {

    /**
     * Get the level of information held in these TopicDetails
     *
     * @return The level
     */
    Level getLevel();

    /**
     * Get the topic type
     *
     * @return The topic type
     */
    TopicType getType();

    /**
     * Only available for {@link Level#SCHEMA} or greater
     *
     * @return The schema for the topic type
     */
    Schema getSchema();

    /**
     * Only available for {@link Level#FULL}.
     * <p>
     * Includes the schema attributes and the attributes common to all topic types.
     *
     * @return The attributes of the topic
     */
    Attributes getAttributes();

    /**
     * B is the concrete builder type, so the common setters return the subtype and chains keep
     * type-specific methods. For example, reference(..) on a RecordTopicDetails.Builder returns a
     * RecordTopicDetails.Builder, so emptyFieldValue(..) can follow it. D is the details type that
     * build() produces, and build() may return null.
     */
    public interface Builder<B extends TopicDetails.Builder<B,D>, D extends TopicDetails> {
        
        /**
         * Set the reference for the topic. If not explicitly set, the default reference is null.
         *
         * @param reference
         *            The topic reference.
         * @return The {@link Builder} for the {@link TopicDetails}.
         * @throws IllegalArgumentException
         *             If <code>reference</code> is not acceptable.
         */
        public B reference(String reference) throws IllegalArgumentException;
        
        /**
         * Set the behaviour of the topic when all unique sessions have unsubscribed. When unsubscribed from a
         * <em>tidy</em> topic, servers that have {Tidy on Unsubscribe} enabled will:
         * <ol>
         * <li>Remove and discard all current topic values.</li>
         * <li>If this topic is a slave topic, it will be converted back to a master topic.</li>
         * </ol>
         * This topic property default to <code>false</code>.
         *
         * @param tidyOnUnsubscribe
         *            <code>true</code> to allow the topic to be tidied when all sessions have unsubscribed from it.
         *            <code>false</code> to prevent this.
         * @return The {@link Builder} for the {@link TopicDetails}.
         */
        public B tidyOnUnsubscribe(boolean tidyOnUnsubscribe);
        
        /**
         * Sets a property for the topic.
         *
         * @param name
         *            The property name.
         * @param value
         *            The property value.
         * @return The {@link Builder} for the {@link TopicDetails}.
         * @throws IllegalArgumentException
         *             If the <code>name</code> or the <code>value</code> are {@code null} or empty.
         */
        public B property(String name, String value) throws IllegalArgumentException;
        
        /**
         * Reset the details attributes to default values.
         *
         * @return This {@link Builder} for {@link TopicDetails}.
         */
        public B reset();
        
        /**
         * @return A new {@link TopicDetails} instance. May be null if not enough information was supplied to the
         *         builder. Always null if the topic type for this builder has been deprecated.
         */
        public D build() throws IllegalStateException;
    }

    /**
     * Common topic details included at basic level.
     */
    public interface Attributes {

        /**
         * @return The reference for the topic.
         */
        public String getReference();

        /**
         * When all sessions have unsubscribed then a <em>tidy</em> topic will be pruned from the topic tree.
         *
         * @return <code>true</code> if this topic can be tidied. <code>false</code> if it cannot, this is the default
         *         value.
         */
        public boolean tidiesOnUnsubscribe();

        /**
         * Get all the topic's properties.
         *
         * @return the topic's properties.
         */
        public Map<String, String> getProperties();

    }

    /**
     * Marker interface for the schema
     */
    public interface Schema {

    }

    /**
     * The level of information held in the TopicDetails.
     *
     */
    public static enum Level {

        /**
         * Includes id, type, attributes that are the same across all topic types ({@link Attributes}), but not topic
         * type specific attributes
         */
        BASIC,

        /**
         * Includes basic level + {@link TopicDetails#getSchema()}. The schema is immutable, identical for one created
         * with the Builder and safe to cast to the specific TopicSchema type
         */
        SCHEMA,

        /**
         * Includes schema level + {@link TopicDetails#getAttributes()}. Attributes are immutable, identical for one
         * created with the Builder and safe to cast to the specific TopicAttributes type
         */
        FULL;

    }

}
