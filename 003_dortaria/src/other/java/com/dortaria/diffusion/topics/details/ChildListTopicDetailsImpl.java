package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.ChildListTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the {@link ChildListTopicDetails} and
 * {@link ChildListTopicDetails.Attributes} interfaces.
 * 
 */
@Immutable
public final class ChildListTopicDetailsImpl extends TopicDetailsImpl implements ChildListTopicDetails {

    /**
     * Immutable schema for Child List topic details.
     */
    @Immutable
    private static class Schema extends TopicSchema implements ChildListTopicDetails.Schema {
    }

    /**
     * The static schema.
     */
    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor.
     * 
     * @param schema the schema of these details
     * @param attributes the attributes of these details
     */
    public ChildListTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        // The topic type is fixed as CHILD_LIST here; the schema and attributes are passed on as
        // given.
        super(TopicType.CHILD_LIST, schema, attributes);
    }

    @Override
    public final ChildListTopicDetails.Builder newBuilder() {
        // The cast requires getAttributes() to return a ChildListTopicDetails.Attributes; any
        // other attributes type throws ClassCastException here.
        return new Builder((ChildListTopicDetails.Attributes) getAttributes());
    }

    @Override
    protected final TopicDetails.Schema newSchema(TopicDetails.Schema schema) throws IllegalStateException {
        // The argument is ignored. Every Child List details shares the single stateless SCHEMA
        // instance.
        return SCHEMA;
    }

    @Override
    protected final Attributes newAttributes(TopicDetails.Attributes attributes) {
        // Converts any supplied attributes, such as a Builder, into the immutable Attributes form.
        return new Attributes(attributes);
    }

    /**
     * Immutable, {@link Builder}-derived, Child List attributes.
     */
    @Immutable
    public final static class Attributes extends TopicDetailsAttributes implements ChildListTopicDetails.Attributes {

        /**
         * Private constructor for converting a base attributes.
         * 
         * @param from a base attributes instance
         */
        private Attributes(TopicDetails.Attributes from) {
            super(from);
        }

        /**
         * Constructor for Child List attributes.
         * 
         * <b>Warning!!</b> The parameters must be private copies, e.g. strings
         * and copied arrays if mutable source objects are used for derivation
         * of these parameters.
         * 
         * @param baseAttributes a base attributes instance
         */
        public Attributes(TopicDetailsAttributes.BaseAttributes baseAttributes) {
            super(baseAttributes);
        }
    }

    /**
     * Builder for {@link ChildListTopicDetails}.
     * 
     */
    public static final class Builder extends
        TopicDetailsBuilder<ChildListTopicDetails.Builder, ChildListTopicDetails.Schema, ChildListTopicDetails.Attributes, ChildListTopicDetails>
        implements ChildListTopicDetails.Builder, ChildListTopicDetails.Attributes {

        /**
         * Constructor.
         */
        public Builder() {
            // empty
        }

        /**
         * Constructor for converting attributes.
         * 
         * @param attributes the attributes to convert, or null
         */
        Builder(ChildListTopicDetails.Attributes attributes) {
            super(attributes);
        }

        @Override
        public ChildListTopicDetails build() throws IllegalStateException {
            // The builder itself implements ChildListTopicDetails.Attributes, so it is passed
            // directly as the attributes.
            return new ChildListTopicDetailsImpl(SCHEMA, this);
        }

        @Override
        public ChildListTopicDetails.Builder thisBuilder() {
            // Gives the generic base class the concrete builder type, so chained calls keep
            // returning a ChildListTopicDetails.Builder.
            return this;
        }
    }

}
