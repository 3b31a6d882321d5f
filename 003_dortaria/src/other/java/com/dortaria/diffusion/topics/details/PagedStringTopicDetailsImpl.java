package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.PagedStringTopicDetails;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * The implementation of the {@link PagedStringTopicDetails} and
 * {@link PagedStringTopicDetails.Attributes} interfaces.
 * 
 */
@Immutable
public final class PagedStringTopicDetailsImpl extends TopicDetailsImpl implements PagedStringTopicDetails {

    /**
     * Immutable schema for Paged String topic details.
     */
    @Immutable
    private static final class Schema extends TopicSchema implements PagedStringTopicDetails.Schema {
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
    public PagedStringTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        // The topic type is fixed as PAGED_STRING; the schema and attributes are passed on as
        // given.
        super(TopicType.PAGED_STRING, schema, attributes);
    }

    @Override
    protected final TopicDetails.Schema newSchema(TopicDetails.Schema schema) throws IllegalStateException {
        // The argument is ignored. All Paged String details share the one stateless SCHEMA.
        return SCHEMA;
    }

    @Override
    protected TopicDetails.Attributes newAttributes(TopicDetails.Attributes attributes) {
        // Converts the comparator and duplicates policy through PagedTopicDetailsAttributes.
        return new Attributes(attributes);
    }

    @Override
    public final Builder newBuilder() {
        // The Builder constructor accepts these attributes, or null.
        return new Builder(getAttributes());
    }

    /**
     * The immutable implementation of the {@link PagedStringTopicDetails.Attributes}
     * interface.
     */
    @Immutable
    public static final class Attributes extends PagedTopicDetailsAttributes implements
        PagedStringTopicDetails.Attributes {

        /**
         * Private constructor for converting base attributes.
         * 
         * @param from an existing attributes instance
         */
        private Attributes(TopicDetails.Attributes from) {
            // from must be a PagedTopicDetails.Attributes, because the superclass casts it.
            super(from);
        }

        /**
         * Constructor for Paged String topic attributes.
         * 
         * <b>Warning!!</b> The parameters must be private copies, e.g. strings
         * and copied arrays if mutable source objects are used for derivation
         * of these parameters.
         * 
         * @param baseAttributes a base Attributes instance
         * @param comparator the comparator class, or "" if unordered
         * @param duplicatesPolicy the duplicates policy
         */
        public Attributes(TopicDetailsAttributes.BaseAttributes baseAttributes, String comparator,
            PagedTopicDetails.Attributes.Duplicates duplicatesPolicy) {
            // comparator and duplicatesPolicy must be non-null, because equals and hashCode
            // dereference both. An empty comparator means unordered.
            super(baseAttributes, comparator, duplicatesPolicy);
        }
    }

    /**
     * Builder for {@link PagedStringTopicDetails}.
     * 
     */
    public static class Builder extends
        PagedTopicDetailsBuilder<PagedStringTopicDetails.Builder, PagedStringTopicDetails.Schema, PagedStringTopicDetails.Attributes, PagedStringTopicDetails>
        implements PagedStringTopicDetails.Builder, PagedStringTopicDetails.Attributes {

        /**
         * Constructor.
         */
        public Builder() {
            super();
        }

        /**
         * Constructor for converting Paged String topic attributes.
         * 
         * @param attributes the attributes to convert, or null
         */
        Builder(TopicDetails.Attributes attributes) {
            // Null attributes leave the builder with its paged defaults: unordered, with
            // NOT_ALLOWED duplicates.
            super(attributes);
        }

        @Override
        public PagedStringTopicDetails build() throws IllegalStateException {
            // The builder implements PagedStringTopicDetails.Attributes, so it is passed directly
            // as the attributes.
            return new PagedStringTopicDetailsImpl(SCHEMA, this);
        }

        @Override
        PagedStringTopicDetails.Builder thisBuilder() {
            // Lets the generic base class return the concrete builder type when calls are chained.
            return this;
        }
    }

}
