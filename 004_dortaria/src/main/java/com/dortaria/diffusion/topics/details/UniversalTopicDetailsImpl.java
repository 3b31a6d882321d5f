/*
 * Holds immutable details for the universal topic types, BINARY and JSON, with one shared
 * stateless schema, an attributes class and a builder. The builder collects a type and the
 * attributes it inherits. It checks the type on each type call and again at build, then constructs
 * the details with the shared SCHEMA and passes itself as the attributes, which works because it
 * also implements the universal Attributes interface. newBuilder goes the other way: it seeds a
 * fresh builder from an existing instance's type and attributes, so details can be copied and
 * altered while the original stays unchanged.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Universal topic details.
 */
@Immutable
public final class UniversalTopicDetailsImpl extends TopicDetailsImpl
    implements UniversalTopicDetails {

    /**
     * The full schema.
     */
    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor.
     *
     * @param type topic type
     * @param schema topic schema
     * @param attributes topic attributes
     */
    public UniversalTopicDetailsImpl(
        TopicType type,
        TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        super(type, schema, attributes);
    }

    /**
     * The schema argument is ignored: universal schemas carry no state, so every instance shares
     * the one SCHEMA object.
     */
    @Override
    protected TopicDetails.Schema newSchema(TopicDetails.Schema schema) {
        return SCHEMA;
    }

    /**
     * Whatever attributes are supplied, including a builder, are wrapped through the private
     * Attributes constructor that takes another attributes object.
     */
    @Override
    protected TopicDetails.Attributes newAttributes(TopicDetails.Attributes attributes) {
        return new Attributes(attributes);
    }

    @Override
    public UniversalTopicDetails.Builder newBuilder() {
        return new Builder(getType(), getAttributes());
    }

    /**
     * Universal topic schema - schemas have no state.
     */
    @Immutable
    public static final class Schema extends TopicSchema implements UniversalTopicDetails.Schema {

        /**
         * Private, so SCHEMA stays the only instance outside this class.
         */
        private Schema() {
        }
    }

    /**
     * Universal topic attributes - attributes have no state.
     */
    @Immutable
    public static final class Attributes extends TopicDetailsAttributes
        implements UniversalTopicDetails.Attributes {

        private Attributes(TopicDetails.Attributes from) {
            super(from);
        }

        /**
         * Constructor.
         */
        public Attributes(TopicDetailsAttributes.BaseAttributes baseAttributes) {
            super(baseAttributes);
        }
    }

    /**
     * Definition of a universal topic. You can create an instance of the
     * class using a builder.
     */
    public static final class Builder extends
        TopicDetailsBuilder<UniversalTopicDetails.Builder, UniversalTopicDetails>
        implements UniversalTopicDetails.Builder, UniversalTopicDetails.Attributes {

        /**
         * Stays null until type is called or the package constructor sets it, and build rejects a
         * null type.
         */
        private TopicType theType = null;

        /**
         * Constructor.
         */
        public Builder() {
            super();
        }

        /**
         * Constructor.
         *
         * @param type topic type
         * @param attributes initial attributes
         */
        Builder(TopicType type, TopicDetails.Attributes attributes) {
            // Used by newBuilder, where the type comes from existing details and is not checked
            // again here.
            super(attributes);
            theType = type;
        }

        @Override
        Builder thisBuilder() {
            return this;
        }

        @Override
        public Builder type(TopicType type) throws IllegalArgumentException {
            // Check valid type
            if (type == null) {
                throw new IllegalArgumentException("Null type");
            }

            // Only BINARY and JSON, the members of TOPIC_TYPES, pass; any other type throws.
            if (!TOPIC_TYPES.contains(type)) {
                throw new IllegalArgumentException(
                    "type is not a universal topic type");
            }

            theType = type;
            return this;
        }

        @Override
        public UniversalTopicDetails build() throws IllegalStateException {

            // Check mandatory attributes
            if (theType == null) {
                throw new IllegalStateException("Topic type has not been specified");
            }

            final UniversalTopicDetails values =
                new UniversalTopicDetailsImpl(theType, SCHEMA, this);

            return values;
        }

    }
}
