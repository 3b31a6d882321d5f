/*
 * Defines the topic-notify kind of topic details: a fixed schema, attributes that add a
 * metadata-caching flag to the base attributes, and a builder. The superclass constructor calls
 * newSchema and newAttributes to turn its inputs into this class's own immutable types. The
 * builder also implements the topic-notify attributes interface, so build hands the builder itself
 * in as the attributes. newBuilder goes the other way and seeds a new builder from this instance's
 * attributes.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicNotifyTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * A {@link TopicNotifyTopicDetails}.
 *
 */
@Immutable
public final class TopicNotifyTopicDetailsImpl extends TopicDetailsImpl
    implements TopicNotifyTopicDetails {

    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor
     *
     * @param schema the topic's schema
     * @param attributes the topic's attributes
     * @throws IllegalStateException if attributes are supplied without a
     *         schema
     */
    public TopicNotifyTopicDetailsImpl(
        TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        super(TopicType.TOPIC_NOTIFY, schema, attributes);
    }

    @Override
    protected TopicDetails.Schema newSchema(TopicDetails.Schema schema) {
        // The supplied schema is ignored and the shared SCHEMA is returned, so every instance
        // built with a schema holds the same schema object.
        return SCHEMA;
    }

    @Override
    protected TopicDetails.Attributes newAttributes(
        TopicDetails.Attributes attributes)
        throws IllegalStateException {
        // The copy casts its input to the topic-notify attributes interface, so any other
        // attributes type fails with a ClassCastException here, during construction.
        return new Attributes(attributes);
    }

    @Override
    public TopicNotifyTopicDetails.Builder newBuilder() {
        // The attributes are null when the level is BASIC or SCHEMA; the builder then keeps its
        // default caching flag of true.
        return new Builder(getAttributes());
    }

    /**
     * A {@link TopicSchema} to define the schema of a
     * {@link TopicNotifyTopicDetailsImpl}.
     *
     */
    @Immutable
    private static final class Schema extends TopicSchema
        implements TopicNotifyTopicDetails.Schema {
        // Nothing added
    }

    /**
     * A {@link TopicDetails.Attributes} sub-type with additional properties to
     * define a {@link TopicNotifyTopicDetailsImpl}.
     *
     */
    @Immutable
    public static final class Attributes
        extends TopicDetailsAttributes
        implements TopicNotifyTopicDetails.Attributes {

        private final boolean thisCachesMetadata;

        private Attributes(TopicDetails.Attributes from) {
            super(from);

            // The flag is read once into a final field, so later changes to the source object,
            // such as a builder, do not reach this instance.
            thisCachesMetadata
                = ((TopicNotifyTopicDetails.Attributes) from).cachesMetadata();
        }

        /**
         * Constructor
         *
         * @param baseAttributes the base attributes (common to all topic
         *        types)
         * @param cachesMetadata whether metadata is cached for 'this' topic
         */
        public Attributes(
            BaseAttributes baseAttributes, boolean cachesMetadata) {
            super(baseAttributes);

            thisCachesMetadata = cachesMetadata;
        }

        @Override
        public boolean cachesMetadata() {
            return thisCachesMetadata;
        }

        @Override
        public boolean equals(Object obj) {
            if (super.equals(obj)) {
                Attributes other = (Attributes) obj;
                // The flag is compared only after the inherited comparison has succeeded.
                return thisCachesMetadata == other.thisCachesMetadata;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int mult = 9;
            int hash = super.hashCode();
            // Example: if the inherited hash is h, caching gives 9h + 1 and not caching gives 9h,
            // so the two cases hash differently.
            hash = (mult * hash)
                + (thisCachesMetadata ? 1 : 0);
            return hash;
        }

        @Override
        protected void appendToString(StringBuilder sb) {
            sb.append(", Caches Metadata=").append(thisCachesMetadata);
        }
    }

    /**
     * A {@link TopicNotifyTopicDetails.Builder}.
     *
     */
    public static final class Builder
        extends TopicDetailsBuilder<
                TopicNotifyTopicDetails.Builder,
                TopicNotifyTopicDetails.Schema,
                TopicNotifyTopicDetails.Attributes,
                TopicNotifyTopicDetails>
        implements TopicNotifyTopicDetails.Builder,
            TopicNotifyTopicDetails.Attributes {

        /**
         * Defaults to true, and reset restores that value.
         */
        private boolean thisCachesMetadata = true;

        public Builder() {
            // No extra configuration
        }

        Builder(TopicDetails.Attributes attributes) {
            super(attributes);

            if (attributes != null) {
                thisCachesMetadata
                    = ((TopicNotifyTopicDetails.Attributes) attributes)
                        .cachesMetadata();
            }
        }

        @Override
        public Builder reset() {
            super.reset();
            thisCachesMetadata = true;

            return this;
        }

        @Override
        public boolean cachesMetadata() {
            return thisCachesMetadata;
        }

        @Override
        public Builder cacheMetadata(boolean cache) {
            thisCachesMetadata = cache;

            return this;
        }

        /**
         * Returns this builder typed as the concrete builder, so the inherited chained setters
         * keep returning this type.
         */
        @Override
        Builder thisBuilder() {
            return this;
        }

        @Override
        public TopicNotifyTopicDetails build() throws IllegalStateException {
            // Passing the shared SCHEMA and a non-null attributes object means the built details
            // always have level FULL. The constructor copies the caching flag out of this builder.
            return new TopicNotifyTopicDetailsImpl(SCHEMA, this);
        }
    }
}
