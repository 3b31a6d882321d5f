/*
 * Models the details of the stateless topic type as one shared, fixed schema plus attributes
 * copied from their source. The nested Builder collects attributes, and build() passes the builder
 * itself, together with SCHEMA, to the constructor. newBuilder goes the other way, seeding a
 * builder from this object's attributes so that details can be edited and rebuilt.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.StatelessTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link StatelessTopicDetails}.
 *
 */
@Immutable
final public class StatelessTopicDetailsImpl
    extends TopicDetailsImpl
    implements StatelessTopicDetails {

    /**
     * Singleton schema.
     */
    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor.
     *
     * @param schema A schema instance.
     * @param attributes An attributes instance.
     */
    public StatelessTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        super(TopicType.STATELESS, schema, attributes);
    }

    @Override
    protected TopicDetails.Schema newSchema(TopicDetails.Schema schema)
        throws IllegalStateException {
        // Any schema passed in is ignored, so every instance shares SCHEMA, which adds no state of
        // its own.
        return SCHEMA;
    }

    @Override
    protected TopicDetails.Attributes newAttributes(
        TopicDetails.Attributes attributes) throws IllegalStateException {
        // Wraps the given attributes in this class's Attributes, so the stored attributes have the
        // stateless type even when the argument is a Builder.
        return new Attributes(attributes);
    }

    @Override
    public StatelessTopicDetails.Builder newBuilder() {
        // Hands this object's attributes to the package-private builder constructor for editing
        // and rebuilding.
        return new StatelessTopicDetailsImpl.Builder(getAttributes());
    }

    /**
     * Adds nothing to TopicSchema; it only gives the schema the StatelessTopicDetails.Schema type.
     */
    @Immutable
    private static final class Schema
        extends TopicSchema
        implements StatelessTopicDetails.Schema {
    }

    /**
     * Concrete {@link StatelessTopicDetails.Attributes} implementation.
     */
    @Immutable
    public static final class Attributes
        extends TopicDetailsAttributes
        implements StatelessTopicDetails.Attributes {

        /**
         * Private copy route, used by newAttributes.
         */
        private Attributes(TopicDetails.Attributes from) {
            super(from);
        }

        public Attributes(TopicDetailsAttributes.BaseAttributes baseAttributes) {
            super(baseAttributes);
        }
    }

    /**
     * Mutable builder for a {@link StatelessTopicDetails}.
     */
    public static final class Builder
        extends TopicDetailsBuilder
        <StatelessTopicDetails.Builder, StatelessTopicDetails>
        implements StatelessTopicDetails.Builder, StatelessTopicDetails.Attributes {

        /**
         * Constructor.
         */
        public Builder() {
        }

        /**
         * Constructor.
         *
         * @param attributes Attributes from which this builder is seeded.
         */
        /* package */Builder(final TopicDetails.Attributes attributes) {
            // Seeding constructor, used by newBuilder.
            super(attributes);
        }

        @Override
        StatelessTopicDetailsImpl.Builder thisBuilder() {
            return this;
        }

        @Override
        public StatelessTopicDetails build() throws IllegalStateException {

            // The builder serves as the attributes argument, which is possible because it
            // implements StatelessTopicDetails.Attributes.
            return new StatelessTopicDetailsImpl(SCHEMA, this);
        }
    }
}
