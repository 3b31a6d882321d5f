package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.topics.details.PagedRecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.PagedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * The implementation of the {@link PagedRecordTopicDetails} and
 * {@link PagedRecordTopicDetails.Attributes} interfaces.
 * 
 */
@Immutable
public final class PagedRecordTopicDetailsImpl extends TopicDetailsImpl implements PagedRecordTopicDetails {

    /**
     * Constructor.
     * 
     * @param schema the schema of these details
     * @param attributes the attributes of these details
     */
    public PagedRecordTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes)
        throws IllegalStateException {
        // The topic type is fixed as PAGED_RECORD; the schema and attributes are passed on as
        // given.
        super(TopicType.PAGED_RECORD, schema, attributes);
    }

    @Override
    public final PagedRecordTopicDetails.Builder newBuilder() {
        // The schema is passed as well, so the new builder starts from this topic's metadata
        // rather than the default.
        return new Builder(getSchema(), getAttributes());
    }

    @Override
    protected final TopicDetails.Schema newSchema(TopicDetails.Schema schema) throws IllegalStateException {
        // Unlike the other types, this schema carries state and is not shared. A new one is built
        // from the given schema's metadata object, so schema must be a PagedRecordTopicSchema or
        // the cast throws.
        return new PagedRecordTopicSchema(((PagedRecordTopicSchema) schema).getMetadataObject());
    }

    @Override
    protected final TopicDetails.Attributes newAttributes(TopicDetails.Attributes attributes) {
        // Converts the comparator and duplicates policy through PagedTopicDetailsAttributes.
        return new Attributes(attributes);
    }

    /**
     * Immutable, {@link Builder}-derived, Paged Record topic attributes.
     */
    @Immutable
    public final static class Attributes extends PagedTopicDetailsAttributes implements
        PagedRecordTopicDetails.Attributes {

        /**
         * Private constructor for converting base attributes.
         * 
         * @param from an existing attributes instance
         */
        private Attributes(TopicDetails.Attributes from) {
            super(from);
        }

        /**
         * Constructor for Paged Record topic attributes.
         * 
         * @param baseAttributes a base Attributes instance
         * @param comparator the comparator class, or "" if unordered
         * @param duplicatesPolicy the duplicates policy
         */
        public Attributes(TopicDetailsAttributes.BaseAttributes baseAttributes, String comparator,
            PagedTopicDetails.Attributes.Duplicates duplicatesPolicy) {
            super(baseAttributes, comparator, duplicatesPolicy);
        }

    }

    /**
     * Builder for Paged Record topic details.
     * 
     */
    public static final class Builder
        extends
        PagedTopicDetailsBuilder<PagedRecordTopicDetails.Builder, PagedRecordTopicDetails.Schema, PagedRecordTopicDetails.Attributes, PagedRecordTopicDetails>
        implements PagedRecordTopicDetails.Builder, PagedRecordTopicDetails.Attributes {

        /**
         * The metadata.
         */
        private MRecord theMetadata = PagedRecordTopicDetails.Schema.DEFAULT_METADATA;

        /**
         * Constructor.
         */
        public Builder() {
            // empty
        }

        /**
         * Constructor for converting attributes.
         * 
         * @param schema a previous schema from which metadata will be
         *     extracted
         * @param attributes the attributes to convert
         */
        Builder(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
            super(attributes);
            // A null schema keeps DEFAULT_METADATA. A non-null schema must be a
            // PagedRecordTopicSchema.
            if (schema != null) {
                theMetadata = ((PagedRecordTopicSchema) schema).getMetadata();
            }
        }

        @Override
        public Builder reset() {
            super.reset();
            // Restores the field's initial value rather than null. Neither reset() nor metadata()
            // ever sets the metadata to null.
            theMetadata = PagedRecordTopicDetails.Schema.DEFAULT_METADATA;
            return this;
        }

        @Override
        public Builder metadata(MRecord metadata) throws IllegalArgumentException {
            if (metadata == null) {
                throw new IllegalArgumentException("Null metadata");
            }
            theMetadata = metadata;
            return this;
        }

        @Override
        public PagedRecordTopicDetails build() throws IllegalStateException {
            // Every build creates a fresh schema from the current metadata, whereas the other
            // types all reuse one static SCHEMA.
            return new PagedRecordTopicDetailsImpl(new PagedRecordTopicSchema(theMetadata), this);
        }

        @Override
        Builder thisBuilder() {
            return this;
        }
    }

}
