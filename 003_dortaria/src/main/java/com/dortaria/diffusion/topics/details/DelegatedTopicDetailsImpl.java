package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.DelegatedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * The implementation of the {@link DelegatedTopicDetails} and
 * {@link DelegatedTopicDetails.Attributes} interfaces.
 * 
 */
@Immutable
public final class DelegatedTopicDetailsImpl extends TopicDetailsImpl implements DelegatedTopicDetails {

    /**
     * Immutable schema for Delegated topic details.
     */
    @Immutable
    private static class Schema extends TopicSchema implements DelegatedTopicDetails.Schema {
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
    public DelegatedTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        // The topic type is fixed as DELEGATED; the schema and attributes are passed on as given.
        super(TopicType.DELEGATED, schema, attributes);
    }

    @Override
    public final DelegatedTopicDetails.Builder newBuilder() {
        // The Builder constructor accepts these attributes, or null.
        return new Builder(getAttributes());
    }

    @Override
    protected final TopicDetails.Schema newSchema(TopicDetails.Schema schema) throws IllegalStateException {
        // The argument is ignored. All Delegated details share the one stateless SCHEMA.
        return SCHEMA;
    }

    @Override
    protected final TopicDetails.Attributes newAttributes(TopicDetails.Attributes attributes) {
        // Converts any supplied attributes, such as a Builder, into the immutable Attributes form.
        return new Attributes(attributes);
    }

    /**
     * Immutable, {@link Builder}-derived, Delegated topic attributes.
     */
    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements DelegatedTopicDetails.Attributes {

        /**
         * Private constructor for converting base attributes.
         * 
         * @param from an existing attributes instance
         */
        private Attributes(TopicDetails.Attributes from) {
            super(from);
        }

        /**
         * Constructor for Delegated topic attributes.
         * 
         * @param baseAttributes a base attributes instance
         */
        public Attributes(TopicDetailsAttributes.BaseAttributes baseAttributes) {
            super(baseAttributes);
        }
    }

    /**
     * Builder for {@link DelegatedTopicDetails}.
     * 
     */
    public static final class Builder extends
        TopicDetailsBuilder<DelegatedTopicDetails.Builder, DelegatedTopicDetails.Schema, DelegatedTopicDetails.Attributes, DelegatedTopicDetails>
        implements DelegatedTopicDetails.Builder, DelegatedTopicDetails.Attributes {

        /**
         * Constructor.
         */
        public Builder() {
            super();
        }

        /**
         * Constructor for converting Delegated topic attributes.
         * 
         * @param attributes the attributes to convert, or null
         */
        Builder(TopicDetails.Attributes attributes) {
            // Delegated adds no fields of its own, so the base conversion is all that is needed.
            super(attributes);
        }

        @Override
        public DelegatedTopicDetails build() throws IllegalStateException {
            // The builder implements DelegatedTopicDetails.Attributes, so it is passed directly as
            // the attributes.
            return new DelegatedTopicDetailsImpl(SCHEMA, this);
        }

        @Override
        DelegatedTopicDetails.Builder thisBuilder() {
            // Lets the generic base class return the concrete builder type when calls are chained.
            return this;
        }
    }
}
