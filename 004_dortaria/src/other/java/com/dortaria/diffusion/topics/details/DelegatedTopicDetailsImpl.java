package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.DelegatedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link DelegatedTopicDetails}.
 *
 */
@Immutable
public final class DelegatedTopicDetailsImpl
        extends TopicDetailsImpl
        implements DelegatedTopicDetails {
    /**
     * The static {@link DelegatedTopicDetails.Schema} instance.
     */
    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor.
     *
     * @param schema
     *            {@link DelegatedTopicDetails.Schema}.
     * @param attributes
     *            {@link DelegatedTopicDetails.Attributes}.
     */
    public DelegatedTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        super(TopicType.DELEGATED, schema, attributes);
    }

    @Override
    public DelegatedTopicDetails.Builder newBuilder() {
        // The builder starts from this instance's attributes, so a variant can be built without
        // altering this immutable object.
        return new Builder(getAttributes());
    }

    @Override
    protected TopicDetails.Schema newSchema(TopicDetails.Schema schema) throws IllegalStateException {
        // The supplied schema is ignored; every instance ends up with the shared SCHEMA.
        return SCHEMA;
    }

    @Override
    protected TopicDetails.Attributes newAttributes(TopicDetails.Attributes attributes) {
        // Copies the given attributes into this type's own Attributes class.
        return new Attributes(attributes);
    }

    /**
     * An implementation of {@link DelegatedTopicDetails.Schema}.
     */
    @Immutable
    public static class Schema extends TopicSchema implements DelegatedTopicDetails.Schema {
        /**
         * Constructor.
         */
        private Schema() {
            // Private, so SCHEMA is the only instance that can exist.
            super();
        }
    }

    /**
     * Implementation of {@link DelegatedTopicDetails.Attributes}.
     */
    @Immutable
    public static final class Attributes
            extends TopicDetailsAttributes
            implements DelegatedTopicDetails.Attributes {
        /**
         * Create a copy that can be modified.
         *
         * @param from
         *            {@link TopicDetails.Attributes}. the values to copy.
         */
        private Attributes(TopicDetails.Attributes from) {
            // This is the copy path used by newAttributes.
            super(from);
        }

        /**
         * Constructor.
         *
         * @param baseAttributes
         *            {@link BaseAttributes}.
         */
        public Attributes(TopicDetailsAttributes.BaseAttributes baseAttributes) {
            // This is the path used by the sub serialiser when reading details from a stream.
            super(baseAttributes);
        }
    }

    /**
     * Builder for {@link DelegatedTopicDetails}.
     */
    public static final class Builder
            extends TopicDetailsBuilder<DelegatedTopicDetails.Builder,
                DelegatedTopicDetails>
            implements DelegatedTopicDetails.Builder, DelegatedTopicDetails.Attributes {
        /**
         * Constructor to be called when constructing a new instance explicitly.
         */
        public Builder() {
            super();
        }

        /**
         * Constructor.
         *
         * @param attributes
         *            {@link TopicDetails.Attributes}.
         */
        /* package */Builder(TopicDetails.Attributes attributes) {
            super(attributes);
        }

        @Override
        public DelegatedTopicDetails build() throws IllegalStateException {
            // The builder itself is passed as the attributes, which it can do because it
            // implements DelegatedTopicDetails.Attributes.
            return new DelegatedTopicDetailsImpl(SCHEMA, this);
        }

        @Override
        DelegatedTopicDetails.Builder thisBuilder() {
            // Returns this typed as the delegated builder, so chained calls from the generic base
            // keep the subtype.
            return this;
        }
    }
}
