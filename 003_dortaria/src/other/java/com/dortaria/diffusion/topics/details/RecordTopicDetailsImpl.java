/*
 * Defines immutable details for a record topic, whose schema wraps MContent metadata, with an
 * attributes value that adds an empty-field value and a mutable builder. newSchema and
 * newAttributes copy a candidate into RecordTopicSchema and Attributes. newBuilder reverses this,
 * seeding a Builder from the stored schema and attributes. At build() the builder wraps its
 * metadata in a new RecordTopicSchema and passes itself as the attributes.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.content.metadata.MContent;
import com.dortaria.diffusion.client.topics.details.RecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * A {@link RecordTopicDetails} which is immutable.
 */
@Immutable
public final class RecordTopicDetailsImpl extends TopicDetailsImpl implements RecordTopicDetails {
    public RecordTopicDetailsImpl(TopicDetails.Schema theSchema, TopicDetails.Attributes attributes)
            throws IllegalStateException {
        super(TopicType.RECORD, theSchema, attributes);
    }


    @Override
    protected TopicDetails.Schema newSchema(TopicDetails.Schema candidate) throws IllegalStateException {
        // Casts to the concrete RecordTopicSchema and reads getMetadataObject(), which is not the
        // getMetadata() accessor the Builder reads.
        return new RecordTopicSchema(((RecordTopicSchema) candidate).getMetadataObject());
    }


    @Override
    protected TopicDetails.Attributes newAttributes(TopicDetails.Attributes candidate) {
        return new Attributes(candidate);
    }


    @Override
    public RecordTopicDetails.Builder newBuilder() {
        return new Builder(getSchema(), getAttributes());
    }

    /**
     * Unmodifiable view of attributes.
     */
    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements RecordTopicDetails.Attributes {

        private final String theEmptyFieldValue;

        /**
         * Works for a Builder as well as an Attributes, since both implement
         * RecordTopicDetails.Attributes.
         */
        private Attributes(TopicDetails.Attributes candidate) {
            super(candidate);
            theEmptyFieldValue = ((RecordTopicDetails.Attributes) candidate).getEmptyFieldValue();
        }

        /**
         * Create instance.
         */
        public Attributes(BaseAttributes baseAttributes, String emptyFieldValue) {
            super(baseAttributes);
            theEmptyFieldValue = emptyFieldValue;
        }

        @Override
        public String getEmptyFieldValue() {
            return theEmptyFieldValue;
        }


        @Override
        public boolean equals(Object obj) {
            if (super.equals(obj)) {
                final Attributes other = (Attributes) obj;
                // Beyond the base attributes, only the empty-field value decides equality; it must
                // be non-null for this call not to throw.
                return theEmptyFieldValue.equals(other.theEmptyFieldValue);
            }
            return false;
        }


        @Override
        public int hashCode() {
            // With base hash h and empty-field hash e the result is 9*h+e; for the default empty
            // string e is 0, giving 9*h.
            final int mult = 9;
            int hash = super.hashCode();
            hash = mult * hash + theEmptyFieldValue.hashCode();
            return hash;
        }


        @Override
        protected void appendToString(StringBuilder sb) {
            sb.append(", Empty Field Value=").append(theEmptyFieldValue);
        }
    }

    /**
     * Build a similar instance.
     *
     */
    public static final class Builder extends TopicDetailsBuilder<RecordTopicDetails.Builder,
            RecordTopicDetails.Schema, RecordTopicDetails.Attributes, RecordTopicDetails>
            implements
            RecordTopicDetails.Builder, RecordTopicDetails.Attributes {

        /**
         * Starts at the schema interface's default metadata, which reset() restores; the
         * metadata() setter refuses null.
         */
        private MContent theMetadata = RecordTopicDetails.Schema.DEFAULT_METADATA;

        /**
         * Default empty-field value is the empty string, restored by reset().
         */
        private String theEmptyFieldValue = "";

        public Builder() {
            // Empty
        }


        /**
         * Either argument may be null, and that part then keeps its default; a schema that is not
         * a RecordTopicSchema throws ClassCastException.
         */
        Builder(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
            super(attributes);
            if (schema != null) {
                theMetadata = ((RecordTopicSchema) schema).getMetadata();
            }
            if (attributes != null) {
                theEmptyFieldValue = ((RecordTopicDetails.Attributes) attributes).getEmptyFieldValue();
            }
        }


        @Override
        public Builder reset() {
            // The base reset runs first, then metadata and empty-field value return to their
            // defaults.
            super.reset();
            theMetadata = RecordTopicDetails.Schema.DEFAULT_METADATA;
            theEmptyFieldValue = "";
            return this;
        }


        @Override
        RecordTopicDetails.Builder thisBuilder() {
            return this;
        }


        @Override
        public Builder metadata(MContent metadata) throws IllegalArgumentException {
            if (metadata == null) {
                throw new IllegalArgumentException("Null metadata");
            }
            theMetadata = metadata;
            return this;
        }


        @Override
        public Builder emptyFieldValue(String emptyValue) throws IllegalArgumentException {
            if (emptyValue == null) {
                throw new IllegalArgumentException("Null emptyValue");
            }
            theEmptyFieldValue = emptyValue;
            return this;
        }


        @Override
        public String getEmptyFieldValue() {
            return theEmptyFieldValue;
        }


        @Override
        public RecordTopicDetails build() {
            // Each call builds a fresh RecordTopicSchema around the current metadata and passes
            // this builder as the attributes.
            return new RecordTopicDetailsImpl(new RecordTopicSchema(theMetadata), this);
        }
    }

}
