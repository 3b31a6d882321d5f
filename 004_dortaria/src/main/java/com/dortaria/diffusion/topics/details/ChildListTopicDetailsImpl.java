package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.ChildListTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Allows the creation of child list topics.
 */
@Immutable
public final class ChildListTopicDetailsImpl
    extends TopicDetailsImpl
    implements ChildListTopicDetails {

    /** The base schema for child list topic details */
    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor.
     *
     * @param schema the topic schema
     * @param attributes the topic details attributes
     */
    public ChildListTopicDetailsImpl(TopicDetails.Schema schema,
        TopicDetails.Attributes attributes) {
        // The topic type is always CHILD_LIST, whatever attributes are supplied.
        super(TopicType.CHILD_LIST, schema, attributes);
    }

    @Override
    public ChildListTopicDetails.Builder newBuilder() {
        // The cast requires the held attributes to implement ChildListTopicDetails.Attributes.
        // Both the Attributes made by newAttributes and a Builder do.
        return new Builder((ChildListTopicDetails.Attributes) getAttributes());
    }

    @Override
    protected TopicDetails.Schema newSchema(TopicDetails.Schema schema)
            throws IllegalStateException {
        // The argument is ignored. Every child list topic shares the one SCHEMA instance, since
        // that schema holds no data of its own.
        return SCHEMA;
    }

    @Override
    protected Attributes newAttributes(TopicDetails.Attributes attributes) {
        return new Attributes(attributes);
    }

    /**
     * Schema for child list topics.
     */
    @Immutable
    public static class Schema extends TopicSchema
        implements ChildListTopicDetails.Schema {

        // Do not permit subclassing
        private Schema() {
        }
    }

    /**
     * Child list topic attributes.
     */
    @Immutable
    public static final class Attributes extends TopicDetailsAttributes
        implements ChildListTopicDetails.Attributes {

        /**
         * Private copy constructor, reached only through newAttributes.
         */
        private Attributes(TopicDetails.Attributes from) {
            super(from);
        }

        /**
         * Constructor.
         * 
         * @param baseAttributes the base attributes for the object
         */
        public Attributes(BaseAttributes baseAttributes) {
            super(baseAttributes);
        }
    }

    /**
     * Builder for child list topic details.
     */
    public static final class Builder
        extends TopicDetailsBuilder<
            ChildListTopicDetails.Builder,
            ChildListTopicDetails>
            implements
            ChildListTopicDetails.Builder,
            ChildListTopicDetails.Attributes {

        /** Creates an empty builder - for use with TopicDetails.Builder */
        public Builder() {
        }

        /**
         * Constructor.
         *
         * @param attributes to initialise with
         */
        Builder(ChildListTopicDetails.Attributes attributes) {
            // The given attributes seed the inherited builder state.
            super(attributes);
        }

        @Override
        public ChildListTopicDetails build() throws IllegalStateException {
            // The builder itself is passed as the attributes, which works because Builder
            // implements ChildListTopicDetails.Attributes.
            return new ChildListTopicDetailsImpl(SCHEMA, this);
        }

        @Override
        public ChildListTopicDetails.Builder thisBuilder() {
            // Returns this under the child list builder type, so inherited setters can be chained.
            return this;
        }
    }

}
