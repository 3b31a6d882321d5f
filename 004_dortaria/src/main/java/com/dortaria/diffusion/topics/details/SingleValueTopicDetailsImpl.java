/*
 * Describes a single value topic. Its only type-specific data is metadata, which is held in a
 * SingleValueTopicSchema rather than in the attributes. The Builder keeps a schema that starts
 * from the default metadata, and build() passes that schema, with the builder itself as
 * attributes, to a new SingleValueTopicDetailsImpl. newSchema builds a fresh schema around the
 * given schema's metadata object, and newBuilder() seeds a Builder with both the current schema
 * and attributes.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.topics.details.SingleValueTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SingleValueTopicDetails}.
 *
 */
@Immutable
public final class SingleValueTopicDetailsImpl extends TopicDetailsImpl implements SingleValueTopicDetails {

    /**
     * Constructor.
     * 
     * @param schema the schema
     * @param attributes the attributes
     */
    public SingleValueTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        super(TopicType.SINGLE_VALUE, schema, attributes);
    }

    @Override
    protected TopicDetails.Schema newSchema(com.dortaria.diffusion.client.topics.details.TopicDetails.Schema schema) throws IllegalStateException {
        // Unlike the other topic types, there is no shared schema: a new one wraps the same
        // metadata object. A schema of any other class makes the cast throw ClassCastException.
        return new SingleValueTopicSchema(((SingleValueTopicSchema) schema).getMetadataObject());
    }

    @Override
    protected TopicDetails.Attributes newAttributes(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes attributes) throws IllegalStateException {
        // These Attributes add nothing to the common ones, so only the common values are copied.
        return new Attributes(attributes);
    }

    @Override
    public SingleValueTopicDetails.Builder newBuilder() {
        // The schema is passed as well because the metadata lives there; without it the builder
        // would fall back to the default metadata.
        return new Builder(getSchema(), getAttributes());
    }

    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements SingleValueTopicDetails.Attributes {

        private Attributes(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes from) {
            super(from);
        }

        /**
         * Constructor.
         * 
         * @param baseAttributes the attributes common to all topic types.
         */
        public Attributes(BaseAttributes baseAttributes) {
            super(baseAttributes);
        }
    }

    /**
     * Values for {@link SingleValueTopicDetails} that can be modified.
     *
     */
    public static final class Builder extends TopicDetailsBuilder<SingleValueTopicDetails.Builder, SingleValueTopicDetails> implements SingleValueTopicDetails.Builder, SingleValueTopicDetails.Attributes {

        /**
         * Holds the default metadata until metadata() is called, and reset() puts it back.
         */
        private com.dortaria.diffusion.client.topics.details.TopicDetails.Schema theSchema = new SingleValueTopicSchema(SingleValueTopicDetails.Schema.DEFAULT_METADATA);

        /**
         * Constructor.
         */
        public Builder() {
        }

        Builder(com.dortaria.diffusion.client.topics.details.TopicDetails.Schema schema, com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes attributes) {
            super(attributes);

            // A null schema keeps the default instead of storing null.
            if (schema != null) {
                theSchema = schema;
            }
        }

        @Override
        public Builder reset() {
            super.reset();
            theSchema = new SingleValueTopicSchema(SingleValueTopicDetails.Schema.DEFAULT_METADATA);
            return this;
        }

        @Override
        public Builder metadata(MField metadata) throws IllegalArgumentException {
            if (metadata == null) {
                throw new IllegalArgumentException("Null metadata");
            }
            // Each call replaces the whole schema; beyond the null check, the metadata is wrapped
            // without further checks.
            theSchema = new SingleValueTopicSchema(metadata);
            return this;
        }

        @Override
        Builder thisBuilder() {
            return this;
        }

        @Override
        public SingleValueTopicDetails build() throws IllegalStateException {
            return new SingleValueTopicDetailsImpl(theSchema, this);
        }
    }

}
